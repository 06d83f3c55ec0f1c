// Build tool, not part of the app: writes a copy of android-all with the vendor stand-in's
// classes merged in, so that Robolectric loads them (it takes android.* from that jar only).
// Usage: MergeStubs <android-all.jar> <compiled stubs folder> <merged jar to write>
// A class android-all lacks is added whole. Into a class it has, the stub's methods and fields are
// added or replace the same signature, and its new nested types join InnerClasses and NestMembers;
// nested types android-all has are left out, and so are native stub methods, which only stand for
// real members so that the stub compiles.
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InnerClassNode;
import org.objectweb.asm.tree.MethodNode;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MergeStubs {
    public static void main(String[] args) throws IOException {
        Path stubs = Paths.get(args[1]);
        Path out = Paths.get(args[2]);
        Files.createDirectories(out.getParent());
        Files.copy(Paths.get(args[0]), out, StandardCopyOption.REPLACE_EXISTING);
        List<Path> classes;
        try (Stream<Path> walk = Files.walk(stubs.resolve("android"))) {
            classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        try (FileSystem jar = FileSystems.newFileSystem(out, (ClassLoader) null)) {
            for (Path stub : classes) {
                Path entry = jar.getPath(stubs.relativize(stub).toString().replace('\\', '/'));
                byte[] bytes = Files.readAllBytes(stub);
                if (!Files.exists(entry)) {
                    Files.createDirectories(entry.getParent());
                    Files.write(entry, bytes);
                } else if (!entry.getFileName().toString().contains("$")) {
                    Files.write(entry, merge(Files.readAllBytes(entry), bytes));
                }
            }
        }
    }

    static byte[] merge(byte[] real, byte[] stub) {
        ClassNode target = read(real);
        ClassNode source = read(stub);
        for (MethodNode m : source.methods) {
            if ((m.access & Opcodes.ACC_NATIVE) != 0 || m.name.startsWith("<")) continue;
            target.methods.removeIf(t -> t.name.equals(m.name) && t.desc.equals(m.desc));
            target.methods.add(m);
        }
        for (FieldNode f : source.fields) {
            target.fields.removeIf(t -> t.name.equals(f.name) && t.desc.equals(f.desc));
            target.fields.add(f);
        }
        for (InnerClassNode inner : source.innerClasses) {
            if (target.innerClasses.stream().anyMatch(t -> t.name.equals(inner.name))) continue;
            target.innerClasses.add(inner);
            if (target.name.equals(inner.outerName)) {
                if (target.nestMembers == null) target.nestMembers = new ArrayList<>();
                target.nestMembers.add(inner.name);
            }
        }
        ClassWriter writer = new ClassWriter(0);
        target.accept(writer);
        return writer.toByteArray();
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        return node;
    }
}
