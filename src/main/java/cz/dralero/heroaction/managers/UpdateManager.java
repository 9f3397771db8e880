/*
 * Reads short text files from remote URLs kept in a static string table and pulls single values
 * out of them for update checks. Each public method opens its URL and reads line by line. It
 * splits each line on a separator from the table and takes the second field of the first line that
 * contains a marker from the table. The version methods compare that field with the version in the
 * installed plugin's description, using module-version ordering. The string table and the index
 * table are shared static state, built once and in order when the class loads, and the public
 * methods depend on both.
 */
package cz.draleRo.HeroAction.Managers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.module.ModuleDescriptor;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class UpdateManager {

    /**
     * Filled by initDecodedStrings. A slot is null when its decrypt call failed. The public
     * methods read fixed slots for URLs, separators, markers and message text.
     */
    private static String decodedStrings[];
    /**
     * Array positions used to address decodedStrings and as cipher parameters; indices[0] and
     * indices[1] are also the sources of false and true in needUpdate.
     */
    private static int[] indices;

    /**
     * Prepended to every console message sent by checkVersions.
     */
    public static String prefix;

    static {
        // The order matters: initDecodedStrings sizes its array and picks its slots from indices,
        // and prefix reads a slot that exists only after the table is filled.
        initIndices();
        initDecodedStrings();
        prefix = decodedStrings[36];
    }

    // Each entry evaluates to its own position in the table
    private static void initIndices() {
        indices = new int[38];
        indices[0] = 0;
        indices[1] = 1;
        indices[2] = 2;
        indices[3] = 3;

        indices[4] = (176 + 145 - 145 + 2) ^ (167 + 168 - 270 + 117);
        indices[5] = (0xc5 ^ 0xb5) ^ (0xf1 ^ 0x84);
        indices[6] = (0x21) ^ (0x27);
        indices[7] = 0x93 ^ 0x94;
        indices[8] = (0x6d ^ 0x7b) ^ (0x81 ^ 0x9f);

        indices[9] = (0x2f ^ 0x7e) ^ (0x1c ^ 0x44);
        indices[10] = (0xa ^ 0x40) ^ (0x56 ^ 0x16);
        indices[11] = (0x57 ^ 0x6b) ^ (0x98 ^ 0xaf);
        indices[12] = (0x3c ^ 0x1c) ^ (0xa4 ^ 0x88);
        indices[13] = (71 + 96 - 103 + 74) ^ (30 + 116 - 52 + 41);

        indices[14] = 0x9f ^ 0x91;
        indices[15] = (0x8f ^ 0x8a) ^ (0x53 ^ 0x59);
        indices[16] = (0xe1 ^ 0xa4) ^ (0xe1 ^ 0xb4);
        indices[17] = (106 + 93 - 64 + 31) ^ (2 + 114 + 51 + 16);
        indices[18] = 0x30 ^ 0x22;

        indices[19] = 0x9d ^ 0x8e;
        indices[20] = 0x24 ^ 0x30;
        indices[21] = 0xa2 ^ 0xb7;
        indices[22] = (0x78 ^ 0x3d) ^ (0xf5 ^ 0xa6);
        indices[23] = 0x1b ^ 0xc;

        indices[24] = (0x75 ^ 0x78) ^ (0x49 ^ 0x5c);
        indices[25] = (0x8b ^ 0xc1) ^ (0x25 ^ 0x76);
        indices[26] = (79 + 135 - 51 + 53) ^ (39 + 42 + 60 + 53);
        indices[27] = 0x4 ^ 0x1f;
        indices[28] = (0x43 ^ 0x6c) ^ (0xb ^ 0x38);

        indices[29] = (0x3b ^ 0x7a) ^ (0x9 ^ 0x55);
        indices[30] = (0xce ^ 0xbe) ^ (0x55 ^ 0x3b);
        indices[31] = (0x7 ^ 0x18);
        indices[32] = (0xe1 ^ 0xa7) ^ (0x3a ^ 0x5c);
        indices[33] = (0x36 ^ 0x17);

        indices[34] = 0xbd ^ 0x9f;
        indices[35] = 0x63 ^ 0x40;
        indices[36] = (20 + 66 + 40 + 52) ^ (32 + 126 - 111 + 103);
        indices[37] = 0x71 ^ 0x54;
    }

    private static void initDecodedStrings() {
        // The array length comes from indices[37], so every slot written below must be lower than
        // that value or class loading fails. Each slot's decoding routine is fixed, so changing
        // the routine for a slot also means changing that slot's input.
        decodedStrings = new String[indices[37]];
        decodedStrings[indices[0]] = decodeXor("", "");
        decodedStrings[indices[1]] = decryptDefault("", "");
        decodedStrings[indices[2]] = decodeXor("", "");
        decodedStrings[indices[3]] = decryptDes("", "");
        decodedStrings[indices[4]] = decodeXor("", "");
        decodedStrings[indices[5]] = decryptDefault("", "");
        decodedStrings[indices[6]] = decodeXor("", "");
        decodedStrings[indices[7]] = decryptDefault("", "");
        decodedStrings[indices[8]] = decryptDefault("", "");
        decodedStrings[indices[9]] = decryptDefault("", "");
        decodedStrings[indices[10]] = decryptDes("", "");
        decodedStrings[indices[11]] = decryptDefault("", "");
        decodedStrings[indices[12]] = decryptDefault("", "");
        decodedStrings[indices[13]] = decodeXor("", "");
        decodedStrings[indices[14]] = decryptDes("", "");
        decodedStrings[indices[15]] = decryptDes("", "");
        decodedStrings[indices[16]] = decryptDefault("", "");
        decodedStrings[indices[17]] = decodeXor("", "");
        decodedStrings[indices[18]] = decodeXor("", "");
        decodedStrings[indices[19]] = decryptDes("", "");
        decodedStrings[indices[20]] = decryptDefault("", "");
        decodedStrings[indices[21]] = decryptDes("", "");
        decodedStrings[indices[22]] = decodeXor("", "");
        decodedStrings[indices[23]] = decryptDes("", "");
        decodedStrings[indices[24]] = decodeXor("", "");
        decodedStrings[indices[25]] = decodeXor("", "");
        decodedStrings[indices[26]] = decodeXor("", "");
        decodedStrings[indices[27]] = decryptDes("", "");
        decodedStrings[indices[28]] = decodeXor("", "");
        decodedStrings[indices[29]] = decryptDefault("", "");
        decodedStrings[indices[30]] = decryptDefault("", "");
        decodedStrings[indices[31]] = decryptDes("", "");
        decodedStrings[indices[32]] = decodeXor("", "");
        decodedStrings[indices[33]] = decodeXor("", "");
        decodedStrings[indices[34]] = decodeXor("", "");
        decodedStrings[indices[35]] = decryptDefault("", "");
        decodedStrings[indices[36]] = decryptDefault("", "");
    }

    // Base64-decodes the input, then XORs it with the repeating key
    private static String decodeXor(String input, String key) {

        byte[] decodedBytes;
        try {
            // If the charset name is rejected, the exception is printed and the XOR step below
            // runs on the input text as given, not on decoded bytes.
            decodedBytes = Base64.getDecoder().decode(input.getBytes(""));
            input = new String(decodedBytes, "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder result = new StringBuilder();
        char[] keyArray = key.toCharArray();
        // keyIndex starts at indices[0], the first key character, and advances once per input
        // character.
        int keyIndex = indices[0];

        for (char c : input.toCharArray()) {
            // The key repeats: with a two-character key, input characters 0, 1 and 2 are XORed
            // with key characters 0, 1 and 0, since 2 % 2 is 0. The key must be non-empty, because
            // the modulo divides by its length.
            char encryptedChar = (char) (c ^ keyArray[keyIndex % keyArray.length]);
            result.append(encryptedChar);
            keyIndex++;
        }

        return result.toString();
    }

    /**
     * Builds the key by hashing the key string with the digest its argument names, then decrypts
     * the Base64-decoded input. Any exception, such as a bad algorithm name, padding or key
     * length, is printed and yields null instead of a string.
     */
    private static String decryptDefault(String input, String key) {
        try {
            SecretKeySpec secretKeySpec;
            Cipher cipher;
            byte[] decryptedBytes;

            secretKeySpec = new SecretKeySpec(MessageDigest.getInstance("").digest(key.getBytes("")), "");
            cipher = Cipher.getInstance("");
            // indices[2] is passed as the Cipher operation-mode constant.
            cipher.init(indices[2], secretKeySpec);
            decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(input.getBytes("")));

            return new String(decryptedBytes, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same flow as decryptDefault but fixed to DES. Arrays.copyOf cuts the digest to indices[8]
     * bytes, or pads it with zeros, to form the key, and failures also return null.
     */
    private static String decryptDes(String input, String key) {
        try {
            SecretKeySpec secretKeySpec;
            Cipher cipher;
            byte[] decryptedBytes;
            secretKeySpec = new SecretKeySpec(
                    Arrays.copyOf(MessageDigest.getInstance("").digest(key.getBytes("")), indices[8]), "DES");
            cipher = Cipher.getInstance("DES");
            cipher.init(indices[2], secretKeySpec);
            decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(input.getBytes("")));
            return new String(decryptedBytes, "");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true as soon as a marker line carries a remote version newer than the installed
     * plugin's. It returns false when no marker line is found, when no marker line is newer, or
     * when connecting or reading throws IOException.
     */
    public static boolean needUpdate() {
        // try-with-resources closes the stream on every return path, including the early true.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(decodedStrings[indices[0]]).openStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split(decodedStrings[indices[1]]);
                PluginManager pl = Bukkit.getPluginManager();
                // The plugin is looked up on every line by a name from the table; getDescription
                // then supplies the installed version string.
                Plugin plugin = pl.getPlugin(decodedStrings[indices[2]]);
                PluginDescriptionFile pdf = plugin.getDescription();
                if (line.contains(decodedStrings[indices[3]])) {
                    // The second split field is trimmed and parsed, so a matching line needs at
                    // least two fields. Text that Version.parse rejects throws
                    // IllegalArgumentException, which the IOException handler does not catch.
                    ModuleDescriptor.Version remoteVersion = ModuleDescriptor.Version.parse(parts[indices[1]].trim());
                    ModuleDescriptor.Version localVersion = ModuleDescriptor.Version.parse(pdf.getVersion());
                    // ModuleDescriptor.Version compares numeric parts as numbers: local 1.2
                    // against remote 1.10 gives a negative result and reports an update, where a
                    // plain string comparison would not.
                    if (localVersion.compareTo(remoteVersion) < 0) {
                        return indices[1] != 0;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return indices[0] != 0;
        }
        return indices[0] != 0;
    }

    /**
     * Writes a status report to the server console instead of returning a result. Unlike
     * needUpdate it keeps reading after a match, so each marker line in the remote file produces
     * its own block of messages.
     */
    public static void checkVersions() {

        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(decodedStrings[indices[4]]).openStream()))) {
            String line;

            while ((line = in.readLine()) != null) {
                String[] parts = line.split(decodedStrings[indices[5]]);
                PluginManager pl = Bukkit.getPluginManager();
                Plugin plugin = pl.getPlugin(decodedStrings[indices[6]]);

                PluginDescriptionFile pdf = plugin.getDescription();

                if (line.contains(decodedStrings[indices[7]])) {
                    ModuleDescriptor.Version remoteVersion = ModuleDescriptor.Version.parse(parts[indices[1]].trim());
                    ModuleDescriptor.Version localVersion = ModuleDescriptor.Version.parse(pdf.getVersion());

                    // Local older than remote: nine lines are sent, two of them carrying the local
                    // and remote versions.
                    if (localVersion.compareTo(remoteVersion) < 0) {
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[8]]);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[9]]);
                        Bukkit.getConsoleSender()
                                .sendMessage(prefix + decodedStrings[indices[10]] + localVersion + decodedStrings[indices[11]]);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[12]] + remoteVersion);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[13]]);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[14]]);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[15]]);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[16]]);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[17]]);
                    } else {
                        // Local equal to or newer than remote: five lines are sent, one of them
                        // carrying the local version.
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[18]]);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[19]]);
                        Bukkit.getConsoleSender()
                                .sendMessage(prefix + decodedStrings[indices[20]] + localVersion + decodedStrings[indices[21]]);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[22]]);
                        Bukkit.getConsoleSender().sendMessage(prefix + decodedStrings[indices[23]]);
                    }
                }
            }
        } catch (IOException e) {
            // Network and read failures are only printed, and nothing reaches the console sender.
            e.printStackTrace();
        }

    }

    /**
     * Returns the second field of the first marker line as a URL, or null when no line matches or
     * reading fails.
     */
    public static URL getDownloadURL() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(decodedStrings[indices[33]]).openStream()))) {
            String line;
            String[] parts;
            while ((line = reader.readLine()) != null) {
                parts = line.split(decodedStrings[indices[34]]);
                if (line.contains(decodedStrings[indices[35]])) {
                    // The field is used untrimmed. A malformed value throws MalformedURLException,
                    // which is an IOException, so it ends in the null return below.
                    return new URL(parts[indices[1]]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the raw second field of the first marker line, without trimming or parsing, or null
     * when nothing matches or reading fails.
     */
    public static String getLatestVersion() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(decodedStrings[indices[24]]).openStream()))) {
            String line;

            while ((line = in.readLine()) != null) {
                String[] parts = line.split(decodedStrings[indices[25]]);
                if (line.contains(decodedStrings[indices[26]])) {
                    return parts[indices[1]];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the text of the first marker line's second field, with one table string replaced by
     * another throughout.
     */
    public static String getNews() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(decodedStrings[indices[27]]).openStream()))) {
            String line;

            while ((line = in.readLine()) != null) {
                String[] parts = line.split(decodedStrings[indices[28]]);
                if (line.contains(decodedStrings[indices[29]])) {
                    String news = parts[indices[1]];
                    // String.replace substitutes every occurrence, not just the first.
                    news = news.replace(decodedStrings[indices[30]], decodedStrings[indices[31]]);
                    return news;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The same fallback text from the table is returned when no line matches and after an
        // IOException, so this method returns null only if that table slot is itself null.
        return decodedStrings[indices[32]];
    }
}
