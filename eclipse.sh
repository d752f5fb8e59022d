#!/bin/sh
# ./eclipse.sh test: builds the plug-in and runs all its tests in the workbench.
# ./eclipse.sh ide:  starts the Eclipse IDE workbench with the plug-in installed.
set -e
cd "$(dirname "$0")"
mkdir -p target/osgi-jars target/tmp
for jar in icu4j jna jna-platform xz atinject-jsr330-api geronimo-annotation-1.3-spec batik-css batik-util \
      batik-i18n batik-gui-util sac commons-jxpath xercesImpl xml-resolver org.apache.felix.scr; do
   ln -sf "/usr/share/java/$jar.jar" target/osgi-jars/
done
export MAVEN_OPTS="-Djava.io.tmpdir=$PWD/target/tmp -Duser.home=$PWD/target/tmp"
case "$1" in
   test) xvfb-run -a -s "-screen 0 1280x1024x24" mvn -B -Dmaven.repo.local="$HOME/.m2/repository" verify ;;
   ide)
      # The bundles of the tests' workbench, but the tests' own
      tests=org.ow2.opensuit.tests/target/work/configuration/config.ini
      [ -f $tests ] || "$0" test
      mkdir -p target/ide
      sed -n 's/^osgi.bundles=//p' $tests | tr , '\n' | grep -vE 'osgibooter|surefire|tycho_wrapped|opensuit\.tests$' \
         | sed 's/equinox\.event_.*\.jar$/&@2\\:start/' | paste -sd, | sed 's/^/osgi.bundles=/' > target/ide/config.ini
      grep -E '^osgi\.(framework|bundles\.defaultStartLevel)=' $tests >> target/ide/config.ini
      exec java -jar /usr/lib/eclipse/plugins/org.eclipse.equinox.launcher_*.jar -configuration target/ide \
         -data target/workspace -application org.eclipse.ui.ide.workbench -os linux -ws gtk -arch "$(uname -m)" ;;
esac
