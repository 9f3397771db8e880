/*
 * Sends colour-formatted text to players as raw chat packets on a CraftBukkit server. The message
 * has its alternate colour codes translated, is placed between two stored text parts to form the
 * JSON given to the chat serializer, and the resulting packet is written to the player's
 * connection. The text parts and a small integer table are built once in the static initializer.
 * Server-wide sending repeats the per-player path for each online player.
 */
package cz.draleRo.HeroAction.API;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class ActionAPI {
    /**
     * Index 0 is the text placed before the message and index 1 the text placed after it.
     */
    private static String[] chatWrapParts;
    /**
     * Entries 1, 2 and 3 hold 0, 1 and 2, used as array indices, loop start and array length.
     */
    private static int[] constants;
    
    static {
        // Must run first, since initStrings and both decoders read the constants table.
        initConstants();
        initStrings();
    }
    
    // Base64-decodes the input, then XORs it character by character with the repeating key
    private static String xorDecode(String encoded, String key) {
        try {
            // If decoding throws, the trace is printed and the still-encoded input is XORed
            // instead.
            encoded = new String(Base64.getDecoder().decode(encoded.getBytes("UTF-8")), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        StringBuilder output = new StringBuilder();
        char[] keyChars = key.toCharArray();
        // The key index wraps by modulo, so a three-character key is reused as characters 0, 1, 2,
        // 0, 1 and so on.
        for (int i = constants[1], j = constants[1]; i < encoded.toCharArray().length; i++, j++) {
            char encodedChar = encoded.toCharArray()[i];
            char keyChar = keyChars[j % keyChars.length];
            output.append((char) (encodedChar ^ keyChar));
        }
        return output.toString();
    }
    
    private static void initConstants() {
        constants = new int[5];
        constants[0] = 0x28 ^ 0x4a ^ (0x67 ^ 0x23);
        constants[1] = 0 ^ 0;
        constants[2] = 1 ^ 0;
        constants[3] = 2 ^ 0;
        constants[4] = 0xf8 ^ 0xab ^ (0xe3 ^ 0xb8);
    }
    
    public static void sendPlayerAnnouncement(Player p, String title) {
        sendAnnouncement(p, title);
    }
    
    private static void initStrings() {
        chatWrapParts = new String[constants[3]];
        chatWrapParts[constants[1]] = desDecrypt("", "");
        chatWrapParts[constants[2]] = xorDecode("", "");
    }
    
    private static String desDecrypt(String encryptedText, String keyStr) {
        try {
            // Arrays.copyOf truncates the digest, or pads it with zero bytes, to constants[4]
            // bytes.
            SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(keyStr.getBytes("UTF-8")), constants[4]), "DES");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] encryptedData = Base64.getDecoder().decode(encryptedText.getBytes("UTF-8"));
            byte[] decryptedData = cipher.doFinal(encryptedData);
            return new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as bad Base64 or a bad key, yields null.
            return null;
        }
    }
    
    public static void sendAnnouncement(Player p, String str) {
        // constants[0], cast to char, is the marker character translated into colour codes.
        String s = ChatColor.translateAlternateColorCodes((char) constants[0], str);
        String json = chatWrapParts[constants[1]] + s + chatWrapParts[constants[2]];
        IChatBaseComponent chatBaseComponent = IChatBaseComponent.ChatSerializer.a(json);
        PacketPlayOutChat packetPlayOutChat = new PacketPlayOutChat(chatBaseComponent, (byte) constants[3]);
        // The cast fails with ClassCastException if the player is not a CraftPlayer.
        CraftPlayer cp = (CraftPlayer) p;
        cp.getHandle().playerConnection.sendPacket(packetPlayOutChat);
    }
    
    public static void sendServerAnnouncement(String str) {
        // Each online player gets a separate packet; nothing happens if nobody is online.
        Iterator<? extends Player> iterator = Bukkit.getServer().getOnlinePlayers().iterator();
        while (iterator.hasNext()) {
            Player p = iterator.next();
            sendAnnouncement(p, str);
        }
    }
}
