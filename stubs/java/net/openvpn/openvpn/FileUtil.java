// Stand-in for the OpenVPN engine's file helper: reads a whole file, up to a size limit.
package net.openvpn.openvpn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {
    public static byte[] readFileByteArray(String path, int maxSize) throws IOException {
        if (new File(path).length() > maxSize) throw new IOException(path + " is larger than " + maxSize + " bytes");
        return Files.readAllBytes(new File(path).toPath());
    }
}
