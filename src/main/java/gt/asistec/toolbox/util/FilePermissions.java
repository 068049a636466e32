package gt.asistec.toolbox.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Deja un archivo (o carpeta) accesible solo para su dueño. */
public final class FilePermissions {

    private FilePermissions() {}

    /** POSIX: rw------- (rwx------ en carpetas); Windows: una ACL con solo el dueño. Best-effort. */
    public static void restrictToOwner(Path p) {
        try {
            boolean dir = Files.isDirectory(p);
            PosixFileAttributeView posix = Files.getFileAttributeView(p, PosixFileAttributeView.class);
            if (posix != null) {
                posix.setPermissions(PosixFilePermissions.fromString(dir ? "rwx------" : "rw-------"));
                return;
            }
            AclFileAttributeView acl = Files.getFileAttributeView(p, AclFileAttributeView.class);
            if (acl != null) {
                AclEntry owner = AclEntry.newBuilder()
                        .setType(AclEntryType.ALLOW)
                        .setPrincipal(acl.getOwner())
                        .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                        .setFlags(dir ? Set.of(AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT) : Set.of())
                        .build();
                acl.setAcl(List.of(owner));
            }
        } catch (Exception e) {
            System.err.println("[permisos] no se pudo restringir " + p + " al dueño: " + e.getMessage());
        }
    }
}
