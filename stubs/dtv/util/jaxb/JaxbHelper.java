/*
 * Stand-in for the Xstore framework's dtv.util.jaxb.JaxbHelper (its maker's code, not served), on JAXB.
 */
package dtv.util.jaxb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.adapters.XmlAdapter;

public class JaxbHelper {

   /** Writes the object as formatted XML to the file, making its folder when missing. */
   public static void marshal(Object argObject, File argFile) throws JAXBException, IOException {
      File parent = argFile.getAbsoluteFile().getParentFile();
      if (parent != null) {
         Files.createDirectories(parent.toPath());
      }
      Marshaller marshaller = JAXBContext.newInstance(argObject.getClass()).createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      try (OutputStream out = Files.newOutputStream(argFile.toPath())) {
         marshaller.marshal(argObject, out);
      }
   }

   public static <T> T unmarshalXml(Class<T> argClass, byte[] argXml) throws JAXBException {
      return unmarshal(argClass, new ByteArrayInputStream(argXml));
   }

   public static <T> T unmarshalXml(Class<T> argClass, File argFile) throws JAXBException, IOException {
      try (InputStream in = Files.newInputStream(argFile.toPath())) {
         return unmarshal(argClass, in);
      }
   }

   private static <T> T unmarshal(Class<T> argClass, InputStream argIn) throws JAXBException {
      Object result = JAXBContext.newInstance(argClass).createUnmarshaller().unmarshal(argIn);
      return argClass.cast(result instanceof javax.xml.bind.JAXBElement
            ? ((javax.xml.bind.JAXBElement<?>) result).getValue() : result);
   }

   /** Maps a LocalDate to its ISO text. */
   public static class LocalDateXMLAdapter extends XmlAdapter<String, LocalDate> {
      @Override
      public LocalDate unmarshal(String argText) {
         return argText == null ? null : LocalDate.parse(argText.trim());
      }

      @Override
      public String marshal(LocalDate argDate) {
         return argDate == null ? null : argDate.toString();
      }
   }
}
