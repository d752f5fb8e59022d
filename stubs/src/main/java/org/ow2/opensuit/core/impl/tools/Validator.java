/*
 * Stand-in for the Open SUIT SDK's validator, which can't be had: it has only the members that the
 * Open SUIT plug-in's builder calls. It parses the root XML and, in turn, each XML file that an
 * attribute value names (a .xml, .xhtml or .html path under the web root dir), and reports malformed
 * XML and references to missing files, with their lines.
 */
package org.ow2.opensuit.core.impl.tools;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class Validator
{
   /* Severities, as the plug-in reads them: 0-1 error, 2-3 warning, 4-5 info */
   public static final int ERROR = 0;
   
   private final File webRootDir;
   
   private final List<URL> files = new ArrayList<URL>();
   
   private final List<Message> messages = new ArrayList<Message>();
   
   private Validator(File webRootDir)
   {
      this.webRootDir = webRootDir;
   }
   
   /**
    * Validate an application from its root XML
    */
   public static Validator instantiate(URL rootXml, File webRootDir) throws Exception
   {
      Validator validator = new Validator(webRootDir);
      validator.parse(new File(rootXml.toURI()));
      return validator;
   }
   
   /**
    * Parse an XML file, then each existing file that it references
    */
   private void parse(File file) throws Exception
   {
      final URL url = file.toURI().toURL();
      if (files.contains(url))
         return;
      files.add(url);
      
      final List<File> references = new ArrayList<File>();
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      try
      {
         factory.newSAXParser().parse(file, new DefaultHandler()
         {
            private Locator locator;
            
            public void setDocumentLocator(Locator locator)
            {
               this.locator = locator;
            }
            
            public void startElement(String uri, String localName, String qName, Attributes attributes)
            {
               for (int i = 0; i < attributes.getLength(); i++)
               {
                  String value = attributes.getValue(i).trim();
                  if (!value.matches(".+\\.(xml|xhtml|html)"))
                     continue;
                  File reference = new File(webRootDir, value);
                  if (reference.isFile())
                     references.add(reference);
                  else
                     messages.add(new Message(url, locator.getLineNumber(), "File '" + value + "' not found.", ERROR));
               }
            }
         });
      }
      catch (SAXParseException e)
      {
         messages.add(new Message(url, e.getLineNumber(), "Malformed XML: " + e.getMessage(), ERROR));
      }
      
      for (File reference : references)
         parse(reference);
   }
   
   /**
    * @return the root XML and every file that it pulls in
    */
   public URL[] getAllFiles()
   {
      return files.toArray(new URL[files.size()]);
   }
   
   /**
    * @return the problems found
    */
   public Message[] getAllMessages()
   {
      return messages.toArray(new Message[messages.size()]);
   }
   
   /**
    * A problem found in a file
    */
   public static class Message
   {
      private final URL file;
      
      private final int line;
      
      private final String message;
      
      private final int severity;
      
      private Message(URL file, int line, String message, int severity)
      {
         this.file = file;
         this.line = line;
         this.message = message;
         this.severity = severity;
      }
      
      public URL getFile()
      {
         return file;
      }
      
      public int getLine()
      {
         return line;
      }
      
      public String getMessage()
      {
         return message;
      }
      
      public int getSeverity()
      {
         return severity;
      }
   }
}
