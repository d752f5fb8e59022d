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
esac
