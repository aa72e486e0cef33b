import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Build step: kotlin-parcelize-compiler is published for the shaded kotlin-compiler-embeddable,
 * while kotlin-maven-plugin runs the unshaded kotlin-compiler. This copies the plugin jar with its
 * references to org/jetbrains/kotlin/com/intellij/... pointed at com/intellij/...
 * Usage: java -cp asm.jar:asm-commons.jar build/Unshade.java IN.jar OUT.jar
 */
public class Unshade {
  public static void main(String[] args) throws Exception {
    String shaded = "org/jetbrains/kotlin/com/intellij/";
    Remapper remapper = new Remapper() {
      @Override
      public String map(String name) {
        return name.startsWith(shaded) ? name.substring("org/jetbrains/kotlin/".length()) : name;
      }
    };
    try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
         ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        byte[] bytes = in.readAllBytes();
        if (entry.getName().endsWith(".class")) {
          ClassWriter writer = new ClassWriter(0);
          new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
          bytes = writer.toByteArray();
        }
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write(bytes);
        out.closeEntry();
      }
    }
  }
}
