/*
 * Handles the plugin's main command. With no arguments it only messages console senders through
 * CommandEvent. Otherwise the first argument picks a subcommand that reloads the config and resets
 * ActionManager's shared collections, downloads a jar over the running one, starts a timed
 * broadcast to online players, or toggles the sender in ActionManager.ignore. Every matched,
 * checked or sent text comes from stringTable, filled when the class loads after intConstants,
 * whose entry i holds i, so intConstants[0] != 0 is false and intConstants[1] != 0 is true.
 */
package cz.draleRo.HeroAction.Commands;

import cz.draleRo.HeroAction.Listeners.CommandEvent;
import cz.draleRo.HeroAction.Main;
import cz.draleRo.HeroAction.Managers.ActionManager;
import cz.draleRo.HeroAction.Managers.UpdateManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public class Commands implements CommandExecutor {
    /**
     * Put in front of most replies. It is read from the config once, in the static block, so a
     * later config reload does not change it.
     */
    public static String prefix;
    /**
     * Set to true after a successful download and never reset here, so later update requests in
     * the same run are refused.
     */
    public static Boolean alreadyDownloaded = false;

    // Main command
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

        // /HeroAction
        if (args.length == intConstants[0]) {
            // Returning false, since intConstants[0] is 0, makes Bukkit show the command's usage
            // text to the sender.
            if (sender instanceof ConsoleCommandSender) CommandEvent.sendMessage(sender);
            return intConstants[0] != 0;
        }

        // Reload
        if (args[intConstants[0]].equalsIgnoreCase(stringTable[0])) {
            if (!sender.hasPermission(stringTable[1])) {
                sender.sendMessage(prefix + stringTable[3]);
                return intConstants[0] != 0;
            }

            // reloadConfig rereads the file from disk; saveDefaultConfig writes the bundled
            // default only when no file exists, so an edited config is kept.
            Main.getInstance().reloadConfig();
            Main.getInstance().saveDefaultConfig();

            // Reset previous messages, broadcasts and scheduler
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Players still listed in ActionManager.scheduler get stopScheduler with true
                // before the shared collections below are emptied.
                if (ActionManager.scheduler.contains(player.getName())) ActionManager.stopScheduler(player, intConstants[1] != 0);
            }
            // Empties every per-player collection ActionManager keeps, so nothing tracked before
            // the reload carries over into Main.onReload.
            ActionManager.scheduler.clear();
            ActionManager.message.clear();
            ActionManager.count.clear();
            ActionManager.wait.clear();
            ActionManager.emptyMessages.clear();

            Main.onReload();
            sender.sendMessage(prefix + stringTable[2]);
            return intConstants[1] != 0;
        }

        // Update
        if (args[intConstants[0]].equalsIgnoreCase(stringTable[4])) {
            if (!sender.hasPermission(stringTable[5])) {
                sender.sendMessage(prefix + stringTable[11]);
                return intConstants[0] != 0;
            }

            // The jar on disk was already replaced in this run, so a second download is refused.
            if (alreadyDownloaded) {
                sender.sendMessage(stringTable[6]);
                return intConstants[0] != 0;
            }
            if (!UpdateManager.needUpdate()) {
                sender.sendMessage(stringTable[10]);
                return intConstants[0] != 0;
            }

            try {
                // Finds the running plugin jar through its class's code source; the URL path is
                // percent-decoded so folders with spaces or other escaped characters map to a real
                // file.
                String path = URLDecoder.decode(Main.getInstance().getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), stringTable[7]);
                File file = new File(path);
                // The temporary file sits beside the jar, so the later move stays in the same
                // folder; deleteOnExit removes it at shutdown if the move never happens.
                File download = File.createTempFile(file.getName(), null, file.getParentFile());
                download.deleteOnExit();

                // The running jar is replaced only once the new one is fully downloaded
                FileUtils.copyURLToFile(UpdateManager.getDownloadURL(), download);
                // The old jar is deleted only after the copy has finished, so a failed download
                // leaves it untouched.
                if (file.exists()) file.delete();
                FileUtils.moveFile(download, file);
            } catch (IOException e) {
                // alreadyDownloaded stays false on failure, so the sender can try again.
                sender.sendMessage(stringTable[8]);
                e.printStackTrace();
                return intConstants[0] != 0;
            }

            alreadyDownloaded = intConstants[1] != 0;
            sender.sendMessage(stringTable[9]);
            return intConstants[0] != 0;
        }

        // Broadcast
        if (args[intConstants[0]].equalsIgnoreCase(stringTable[12])) {
            if (!sender.hasPermission(stringTable[13])) {
                sender.sendMessage(prefix + stringTable[23]);
                return intConstants[0] != 0;
            }

            // Needs at least three arguments, intConstants[3] being 3: the subcommand, a duration
            // and at least one word of message.
            if (args.length < intConstants[3]) {
                sender.sendMessage(prefix + stringTable[14]);
                return intConstants[0] != 0;
            }

            // isNumeric rejects signs and decimals, so "-5" or "2.5" fail; for digits too large
            // for an int, such as "99999999999", toInt returns the default -1, which the < 0 test
            // rejects.
            if (!StringUtils.isNumeric(args[intConstants[1]]) || NumberUtils.toInt(args[intConstants[1]], -intConstants[1]) < intConstants[0]) {
                sender.sendMessage(prefix + stringTable[15] + args[intConstants[1]] + stringTable[16]);
                return intConstants[0] != 0;
            }

            // The checks above guarantee a non-negative value that fits an int.
            Integer broadcast_duration = Integer.parseInt(args[intConstants[1]]);
            StringBuilder broadcast_message = new StringBuilder();
            // Joins the words from index 2 on, each followed by the same separator entry, so args
            // [x, 10, Hi, all] give "Hi" and "all" each with the separator after it, including a
            // trailing one.
            for (int i = intConstants[2];i < args.length;i++) {
                broadcast_message.append(args[i]).append(stringTable[17]);
            }
            String message = broadcast_message.toString();

            // A player's text is formatted through ActionManager with that player as context;
            // console text gets one substring replaced instead.
            if (sender instanceof Player) {
                message = ActionManager.formatText((Player) sender, message);
            } else {
                message = message.replace(stringTable[18], stringTable[19]);
            }

            // The shared broadcast fields are set before any action or broadcast starts, so those
            // calls see the new duration and text.
            ActionManager.broadcast_duration = broadcast_duration;
            ActionManager.broadcast_message = message;
            ActionManager.broadcast_enabled = intConstants[1] != 0;

            // Only players without a running scheduler get startAction; players who already have
            // one keep it untouched.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!ActionManager.scheduler.contains(player.getName())) ActionManager.startAction(player);
            }

            ActionManager.startBroadcast();
            sender.sendMessage(prefix + stringTable[20] + message + stringTable[21] + broadcast_duration + stringTable[22]);
            return intConstants[1] != 0;
        }

        // Ignore
        if (args[intConstants[0]].equalsIgnoreCase(stringTable[24])) {
            // The ignore list is keyed by player name, so console senders are turned away.
            if (!(sender instanceof Player)) {
                sender.sendMessage(prefix + stringTable[29]);
                return intConstants[0] != 0;
            }
            Player player = (Player) sender;

            // When this config flag is false, ignoring is refused and the list is left as it is.
            if (!Main.getInstance().getConfig().getBoolean(stringTable[25])) {
                player.sendMessage(prefix + stringTable[26]);
                return intConstants[0] != 0;
            }

            // Toggles: a listed player is removed, an unlisted one is added, and both cases return
            // true.
            if (ActionManager.ignore.contains(player.getName())) {
                ActionManager.ignore.remove(player.getName());
                player.sendMessage(prefix + stringTable[27]);
                return intConstants[1] != 0;
            }

            ActionManager.ignore.add(player.getName());
            player.sendMessage(prefix + stringTable[28]);
            return intConstants[1] != 0;
        }

        return intConstants[0] != 0;
    }


    /**
     * Builds a DES key from the first intConstants[8] bytes of the secret's hash, since DES keys
     * are 8 bytes, Base64-decodes str and decrypts it; mode intConstants[2] is 2, which is
     * Cipher.DECRYPT_MODE. Any exception is printed and null is returned.
     */
    private static String decryptDes(String str, String secret) {
        try {
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(secret.getBytes("")), intConstants[8]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(intConstants[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(str.getBytes(""))), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Like decryptDes, but the whole hash of the secret is the key, and the digest, key and cipher
     * algorithms are all given by their own arguments.
     */
    private static String decryptCipher(String str, String secret) {
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(secret.getBytes("")), "");
            Cipher cipher = Cipher.getInstance("");
            cipher.init(intConstants[2], key);
            return new String(cipher.doFinal(Base64.getDecoder().decode(str.getBytes(""))), "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Base64-decodes str, then XORs each character with the secret's characters in turn, wrapping
     * around. With a 3-character secret, character 4 uses secretChars[1]. If decoding fails, the
     * undecoded str is XORed instead.
     */
    private static String xorDecrypt(String str, String secret) {
        try {
            str = new String(Base64.getDecoder().decode(str.getBytes("")), "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuilder keyBuilder = new StringBuilder();
        char[] secretChars = secret.toCharArray();

        int index = intConstants[0];
        for (char character : str.toCharArray()) {
            keyBuilder.append((char) (character ^ secretChars[index % secretChars.length]));
            index++;
        }
        return keyBuilder.toString();
    }


    // Decryption tables and constants below

    private static String[] stringTable;
    /**
     * Entry i holds i; stringTable is indexed and sized through it, and the methods above use it
     * for their loop start, cipher mode and key length.
     */
    private static int[] intConstants;

    // Constants and strings must be ready before the prefix is read from the config
    static {
        // intConstants must exist before initStringTable indexes with it, and stringTable before
        // the prefix is looked up. Main.getInstance must already return the plugin when this class
        // first loads.
        initIntConstants();
        initStringTable();
        // The prefix comes from a config entry with one substring replaced by another.
        prefix = Main.getInstance().getConfig().getString(stringTable[30]).replace(stringTable[31], stringTable[32]);
    }

    private static void initStringTable() {
        // intConstants[33] gives 33 slots, and indices 0 through 32 are each filled below.
        stringTable = new String[intConstants[33]];
        stringTable[intConstants[0]] = decryptDes("", "");
        stringTable[intConstants[1]] = decryptCipher("", "");
        stringTable[intConstants[2]] = decryptCipher("", "");
        stringTable[intConstants[3]] = xorDecrypt("", "");
        stringTable[intConstants[4]] = decryptCipher("", "");
        stringTable[intConstants[5]] = decryptCipher("", "");
        stringTable[intConstants[6]] = decryptCipher("", "");
        stringTable[intConstants[7]] = decryptDes("", "");
        stringTable[intConstants[8]] = xorDecrypt("", "");
        stringTable[intConstants[9]] = decryptDes("", "");
        stringTable[intConstants[10]] = decryptDes("", "");
        stringTable[intConstants[11]] = xorDecrypt("", "");
        stringTable[intConstants[12]] = xorDecrypt("", "");
        stringTable[intConstants[13]] = decryptDes("", "");
        stringTable[intConstants[14]] = decryptDes("", "");
        stringTable[intConstants[15]] = decryptDes("", "");
        stringTable[intConstants[16]] = xorDecrypt("", "");
        stringTable[intConstants[17]] = decryptDes("", "");
        stringTable[intConstants[18]] = decryptDes("", "");
        stringTable[intConstants[19]] = decryptDes("", "");
        stringTable[intConstants[20]] = xorDecrypt("", "");
        stringTable[intConstants[21]] = xorDecrypt("", "");
        stringTable[intConstants[22]] = xorDecrypt("", "");
        stringTable[intConstants[23]] = decryptCipher("", "");
        stringTable[intConstants[24]] = decryptDes("", "");
        stringTable[intConstants[25]] = decryptDes("", "");
        stringTable[intConstants[26]] = decryptCipher("", "");
        stringTable[intConstants[27]] = decryptCipher("", "");
        stringTable[intConstants[28]] = decryptDes("", "");
        stringTable[intConstants[29]] = decryptDes("", "");
        stringTable[intConstants[30]] = xorDecrypt("", "");
        stringTable[intConstants[31]] = decryptCipher("", "");
        stringTable[intConstants[32]] = decryptDes("", "");
    }

    private static void initIntConstants() {
        // Holds 0 through 33 at matching indices. Entry 33 sizes stringTable, and entry 8 is the
        // DES key length.
        intConstants = new int[34];
        intConstants[0] = 0;
        intConstants[1] = 1;
        intConstants[2] = 2;
        intConstants[3] = 3;
        intConstants[4] = 4;
        intConstants[5] = 5;
        intConstants[6] = 6;
        intConstants[7] = 7;
        intConstants[8] = 8;
        intConstants[9] = 9;
        intConstants[10] = 10;
        intConstants[11] = 11;
        intConstants[12] = 12;
        intConstants[13] = 13;
        intConstants[14] = 14;
        intConstants[15] = 15;
        intConstants[16] = 16;
        intConstants[17] = 17;
        intConstants[18] = 18;
        intConstants[19] = 19;
        intConstants[20] = 20;
        intConstants[21] = 21;
        intConstants[22] = 22;
        intConstants[23] = 23;
        intConstants[24] = 24;
        intConstants[25] = 25;
        intConstants[26] = 26;
        intConstants[27] = 27;
        intConstants[28] = 28;
        intConstants[29] = 29;
        intConstants[30] = 30;
        intConstants[31] = 31;
        intConstants[32] = 32;
        intConstants[33] = 33;
    }
}
