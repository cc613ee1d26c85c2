package com.fenbelia.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 of downloaded files.
 */
public final class ChecksumService {

    private ChecksumService() {}

    /** The file's SHA-256 as lower-case hex. */
    public static String sha256(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Whether the file's SHA-256 is the expected hex, in either case. */
    public static boolean verify(Path file, String expected) throws IOException, NoSuchAlgorithmException {
        return sha256(file).equalsIgnoreCase(expected.strip());
    }
}
