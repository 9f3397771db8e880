/*
 * Shows a rotating list of configured action-bar messages to each registered player, with a timed
 * broadcast that temporarily replaces them for everyone. Per-player state lives in static maps
 * keyed by player name: message index, seconds shown, seconds waited and a blank-gap flag.
 * startAction registers a player, a once-per-second refresh task advances that state, and a
 * per-tick send task turns it into action-bar text. startBroadcast runs a countdown on
 * broadcast_duration, and when it ends stopBroadcast puts eligible players back on their regular
 * cycle. Configuration paths and placeholder tokens are resolved once in the static initializer.
 */
package cz.draleRo.HeroAction.Managers;

import cz.draleRo.HeroAction.API.ActionBarAPI;
import cz.draleRo.HeroAction.Main;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class ActionManager {
	
	/**
	 * Text sent to every registered player while broadcast_enabled is true and broadcast_duration
	 * is positive; set back to null when the countdown ends.
	 */
	public static String broadcast_message;
	
	/**
	 * Configuration paths and replacement tokens, indexed by constants: 0 and 1 for world
	 * filtering, 2 to 4 for the sound, 5 to 10 for formatText.
	 */
	private static String[] configKeys;

	/**
	 * Small integer indices 0 to 11 used everywhere in this class; initIntConstants must fill it
	 * before any other static code reads it.
	 */
	private static int[] constants;

	private static void initIntConstants() {
		constants = new int[12];
		// Always 0, because "".length() is 0 and 0 ANDed with anything is 0; later code uses
		// constants[0] != 0 as false.
		constants[0] = "".length() & (("".length() ^ (0xF1 ^ 0xBC) ^ (0x40 ^ 0x28)) & (" ".length() ^ (0x2B ^ 0x24)));
		constants[1] = " ".length();
		constants[2] = "  ".length();
		constants[3] = "   ".length();
		// Each XOR of two literals gives the next index, e.g. 0x62 ^ 0x66 = 4, up to 0xB6 ^ 0xBD =
		// 11.
		constants[4] = 0x62 ^ 0x66;
		constants[5] = 0x48 ^ 0x4D;
		constants[6] = 0x42 ^ 0x44;
		constants[7] = 0x42 ^ 0x45;
		constants[8] = 0x2F ^ 0x27;
		constants[9] = 0x58 ^ 0x51;
		constants[10] = 0x2C ^ 0x26;
		constants[11] = 0xB6 ^ 0xBD;
	}

	private static void initConfigKeys() {
		// constants[11] is 11, so the valid slots are 0 to 10 and each is filled below; the
		// Blowfish and DES decoders return null on any exception, so a slot can end up null.
		configKeys = new String[constants[11]];
		configKeys[constants[0]] = decryptBlowfish("", "");
		configKeys[constants[1]] = decryptBlowfish("", "");
		configKeys[constants[2]] = decryptDes("", "");
		configKeys[constants[3]] = decryptXor("", "");
		configKeys[constants[4]] = decryptXor("", "");
		configKeys[constants[5]] = decryptDes("", "");
		configKeys[constants[6]] = decryptXor("", "");
		configKeys[constants[7]] = decryptBlowfish("", "");
		configKeys[constants[8]] = decryptDes("", "");
		configKeys[constants[9]] = decryptDes("", "");
		configKeys[constants[10]] = decryptBlowfish("", "SUHTE");
	}

	static {
		// The order matters because initConfigKeys indexes by constants, and decryptXor and
		// decryptDes read it too.
		initIntConstants();
		initConfigKeys();
		// The collection fields are declared after this block without initializers, so these
		// assignments stand; adding an initializer to those declarations would overwrite them
		// after this block runs.
		ActionManager.scheduler = new ArrayList<>();
		ActionManager.message = new HashMap<>();
		ActionManager.count = new HashMap<>();
		ActionManager.wait = new HashMap<>();
		ActionManager.emptyMessages = new HashMap<>();
		ActionManager.ignore = new ArrayList<>();
		ActionManager.broadcast_enabled = (ActionManager.constants[0] != 0);
	}
	
    /**
     * Task id of the broadcast countdown, or null when none is running; used to cancel an older
     * countdown.
     */
    private static Integer broadcast_scheduler;
    
    /**
     * Remaining broadcast seconds, counted down by one every 20 ticks; it must be non-null before
     * startBroadcast runs, because both repeating tasks unbox it.
     */
    public static Integer broadcast_duration;

    /**
     * Names of players whose messages are cycling; the send and refresh tasks skip everyone else.
     */
    public static ArrayList<String> scheduler;

    /**
     * Players listed here get no regular messages from the send task, but they still see
     * broadcasts.
     */
    public static ArrayList<String> ignore;

    public static HashMap<String, Integer> count;
    
    public static HashMap<String, Integer> message;

    public static HashMap<String, Boolean> emptyMessages;
    
    public static boolean broadcast_enabled;

    public static HashMap<String, Integer> wait;

    /**
     * Does nothing for unregistered players. With reset, the player's state is dropped so the next
     * startAction restarts at message 0; without it, the player resumes where they left off.
     */
    public static void stopScheduler(final Player player, final Boolean reset) {
        if (ActionManager.scheduler.contains(player.getName())) {
            ActionManager.scheduler.remove(player.getName());
            if (reset) {
                ActionManager.message.remove(player.getName());
                ActionManager.count.remove(player.getName());
                ActionManager.wait.remove(player.getName());
                ActionManager.emptyMessages.remove(player.getName());
            }
        }
    }

    /**
     * Plays only when the configured value at configKeys[2] differs from configKeys[3];
     * Sound.valueOf throws IllegalArgumentException for a name that is not a Sound constant.
     */
    private static void playSound(final Player player) {
        if (!Main.getInstance().getConfig().getString(ActionManager.configKeys[constants[2]]).equals(ActionManager.configKeys[constants[3]])) {
            final Sound sound = Sound.valueOf(Main.getInstance().getConfig().getString(ActionManager.configKeys[constants[4]]));
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        }
    }
    
    /**
     * True on the first entry in the configured list that equals the world name exactly and
     * case-sensitively; false for no match or an empty list.
     */
    public static boolean isInCustomWorld(final Player player) {
        for (final String world : Main.getInstance().getConfig().getStringList(ActionManager.configKeys[constants[1]])) {
            if (player.getWorld().getName().equals(world)) {
                return constants[1] != 0;
            }
        }
        return constants[0] != 0;
    }
    
    public static boolean onlyInCustomWorlds() {
        return Main.getInstance().getConfig().getBoolean(ActionManager.configKeys[constants[0]]);
    }

    /**
     * Cancels any earlier countdown first so two tasks never decrement the duration together; the
     * first run is 20 ticks after scheduling.
     */
    public static void startBroadcast() {
        if (ActionManager.broadcast_scheduler != null) {
            Bukkit.getScheduler().cancelTask(ActionManager.broadcast_scheduler);
        }
        ActionManager.broadcast_scheduler = Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.getInstance(), new Runnable() {
        	
        	private static int[] ints;
        	
        	private static void initInts() {
        		ints = new int[2];
        		ints[0] = " ".length();
        		// Evaluates to 0, so the line that ends the broadcast sets broadcast_enabled to
        		// false.
        		ints[1] = "".length() & (("".length() ^ 75) & ~(64 ^ 11));
        	}
        	
        	static {
        		initInts();
        	}
        	
            @Override
            public void run() {
                // Example with a duration of 3: runs at ticks 20, 40 and 60 bring it to 0, so the
                // send task shows the broadcast for about 3 seconds, and the run at tick 80 ends
                // it.
                if (ActionManager.broadcast_duration > 0) {
                    ActionManager.broadcast_duration -= ints[0];
                }
                else {
                    ActionManager.broadcast_enabled = (ints[1] != 0);
                    ActionManager.broadcast_duration = null;
                    ActionManager.broadcast_message = null;
                    // This also cancels the countdown task itself, because broadcast_scheduler
                    // still holds its id.
                    stopBroadcast();
                }
            }
        }, 20L, 20L);
    }
    
    /**
     * Passes reset = false, so each player keeps their saved position; startAction then registers
     * only players allowed by the world filter, and the rest stay unregistered.
     */
    public static void stopBroadcast() {
        if (ActionManager.broadcast_scheduler != null) {
            Bukkit.getScheduler().cancelTask(ActionManager.broadcast_scheduler);
            ActionManager.broadcast_scheduler = null;
        }
        for (final Player player : Bukkit.getOnlinePlayers()) {
            stopScheduler(player, constants[0] != 0);
            if (!onlyInCustomWorlds() || isInCustomWorld(player)) {
                startAction(player);
            }
        }
    }

    /**
     * Runs every tick with no delay, and its task id is not stored, so each call adds another
     * independent sender.
     */
    public static void startSendAction() {
        Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.getInstance(), new Runnable() {
        	
        	private static String[] strings;
        	
        	private static int[] ints;
        	
        	private static void initInts() {
        		ints = new int[3];
        		ints[0] = "".length() & (("".length() ^ 70) & ~(56 ^ 18));
        		ints[1] = " ".length();
        		ints[2] = "  ".length();
        	}
        	
        	private static void initStrings() {
        		strings = new String["  ".length()];
        		strings[ints[0]] = decryptXor("", "");
        		strings[ints[1]] = decryptXor("", "");
        	}
        	
        	static {
				initInts();
        		initStrings();
        	}
        	
            @Override
            public void run() {
                for (final Player player : Bukkit.getOnlinePlayers()) {
                    if (ActionManager.scheduler.contains(player.getName())) {
                        // While a broadcast is enabled, regular messages are held back for
                        // everyone; once the duration reaches 0 and before the countdown clears
                        // the flag, nothing is sent.
                        if (ActionManager.broadcast_enabled) {
                            if (ActionManager.broadcast_duration > 0) {
                                ActionBarAPI.sendActionBar(player, ActionManager.broadcast_message);
                            }
                        }
                        else if (!ActionManager.ignore.contains(player.getName())) {
                            // The list is read from config on every tick and indexed by the
                            // player's saved position, so the index must stay below the list size;
                            // formatting runs even during a gap.
                            String msg = Main.getInstance().getConfig().getStringList(strings[ints[0]]).get(ActionManager.message.get(player.getName()));
                            msg = formatText(player, msg);
                            // During the gap between messages, the fixed string strings[1] is sent
                            // instead of the formatted text.
                            if (ActionManager.emptyMessages.get(player.getName())) {
                                msg = strings[ints[1]];
                            }
                            ActionBarAPI.sendActionBar(player, msg);
                        }
                    }
                }
            }

			// On a decoding failure the input is XORed as given
			private static String decryptXor(String import_message, String key) {

				final StringBuilder d_message = new StringBuilder();

				try {

					import_message = new String(Base64.getDecoder().decode(import_message.getBytes("UTF-8")), "UTF-8");

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// The key repeats cyclically from position 0, as in the outer decryptXor.
				final char[] key_rep = key.toCharArray();
				int encode_pos = ints[0];

				for (final char export_char : import_message.toCharArray()) {
					d_message.append((char) (export_char ^ key_rep[encode_pos % key_rep.length]));
					encode_pos++;
				}

				return d_message.toString();
			}
        }, 0L, 1L);
    }

	// On a decoding failure the input is XORed as given
	private static String decryptXor(String import_message, String key) {

		// Only UnsupportedEncodingException is caught, so invalid Base64 still throws
		// IllegalArgumentException out of this method.
		final StringBuilder d_message = new StringBuilder();

		try {

			import_message = new String(Base64.getDecoder().decode(import_message.getBytes("UTF-8")), "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		final char[] key_rep = key.toCharArray();
		int encode_pos = constants[0];

		// Each decoded char is XORed with key[i % key length]; with the key "ab", chars 0 to 3 use
		// a, b, a, b.
		for (final char export_char : import_message.toCharArray()) {
			d_message.append((char) (export_char ^ key_rep[encode_pos % key_rep.length]));
			encode_pos++;
		}

		return d_message.toString();
	}

    /**
     * Runs every 20 ticks and moves each registered player through a two-phase cycle: the message
     * is visible for show_time seconds, then blank for time_between_messages seconds.
     */
    public static void startRefreshAction() {
        Bukkit.getScheduler().scheduleSyncRepeatingTask(Main.getInstance(), new Runnable() {
        	
        	private static int[] ints;
        	
        	private static String[] strings;
        	
        	private static void initInts() {
        		ints = new int[7];
        		ints[0] = "".length() & ((0x62 ^ 0x23) & ~(0x6B ^ 0x2A));
        		ints[1] = " ".length();
        		ints[2] = "  ".length();
        		ints[3] = "   ".length();
        		ints[4] = 156 ^ 152;
        		ints[5] = (91 ^ 101) ^ (54 ^ 13);
        		ints[6] = 40 ^ 32;
        	}
        	
        	private static void initStrings() {
				// ints[5] is (91 ^ 101) ^ (54 ^ 13) = 62 ^ 59 = 5, so slots 0 to 4 exist.
				strings = new String[ints[5]];
				strings[ints[0]] = decryptDes("", "");
				strings[ints[1]] = decryptBlowfish("", "");
				strings[ints[2]] = decryptDes("", "");
				strings[ints[3]] = decryptDes("", "");
				strings[ints[4]] = decryptXor("", "");
			}
        	
        	static {
        		initInts();
        		initStrings();
        	}
        	
            @Override
            public void run() {
                // The three settings are read once per run and shared by every player in the loop
                // below.
                final int messages_count = Main.getInstance().getConfig().getStringList(strings[ints[0]]).size();
                final int show_time = Main.getInstance().getConfig().getInt(strings[ints[1]]);
                final int time_between_messages = Main.getInstance().getConfig().getInt(strings[ints[2]]);
                for (final Player player : Bukkit.getOnlinePlayers()) {
                    if (ActionManager.scheduler.contains(player.getName())) {
                        // When the flag at strings[3] is on, a player holding permission
                        // strings[4] is removed with a reset and comes back only through another
                        // startAction.
                        if (Main.getInstance().getConfig().getBoolean(strings[ints[3]]) && player.hasPermission(strings[ints[4]])) {
                            stopScheduler(player, ints[1] != 0);
                            continue;
                        }
                        // count is 0 only at the start of each message, so the sound plays once
                        // per message.
                        if (ActionManager.count.get(player.getName()) == 0) {
                            playSound(player);
                        }
                        // With show_time 3 and a gap of 2: count goes 0 to 1 to 2; the next two
                        // runs set wait to 1 and then 2 with the flag on; the run after that
                        // advances the message. A gap of 0 advances right away with no blank.
                        if (ActionManager.count.get(player.getName()) + ints[1] < show_time) {
                            ActionManager.count.put(player.getName(), ActionManager.count.get(player.getName()) + ints[1]);
                        }
                        else if (ActionManager.wait.get(player.getName()) + ints[1] > time_between_messages) {
                            ActionManager.count.put(player.getName(), ints[0]);
                            // The index wraps to 0 after the last message in the list.
                            if (ActionManager.message.get(player.getName()) + ints[1] < messages_count) {
                                ActionManager.message.put(player.getName(), ActionManager.message.get(player.getName()) + ints[1]);
                            }
                            else {
                                ActionManager.message.put(player.getName(), ints[0]);
                            }
                            ActionManager.wait.put(player.getName(), ints[0]);
                            ActionManager.emptyMessages.put(player.getName(), ints[0] != 0);
                        }
                        else {
                            ActionManager.wait.put(player.getName(), ActionManager.wait.get(player.getName()) + ints[1]);
                            ActionManager.emptyMessages.put(player.getName(), ints[1] != 0);
                        }
                    }
                }
            }
        }, 0L, 20L);
    }

    /**
     * Creates only missing entries, at 0 or false, and never adds a duplicate name, so calling it
     * again resumes a paused player unchanged.
     */
    public static void startAction(final Player player) {
        if (!ActionManager.message.containsKey(player.getName())) {
            ActionManager.message.put(player.getName(), constants[0]);
        }
        if (!ActionManager.count.containsKey(player.getName())) {
            ActionManager.count.put(player.getName(), constants[0]);
        }
        if (!ActionManager.wait.containsKey(player.getName())) {
            ActionManager.wait.put(player.getName(), constants[0]);
        }
        if (!ActionManager.emptyMessages.containsKey(player.getName())) {
            ActionManager.emptyMessages.put(player.getName(), constants[0] != 0);
        }
        if (!ActionManager.scheduler.contains(player.getName())) {
            ActionManager.scheduler.add(player.getName());
        }
    }

    /**
     * Replacements run in this fixed order, so text inserted by an earlier replacement can be
     * matched by a later token; PlaceholderAPI runs last and only when Main.placeholderapi is set.
     */
    public static String formatText(final Player player, String text) {
        text = text.replace(ActionManager.configKeys[constants[5]], ActionManager.configKeys[constants[6]]);
        text = text.replace(ActionManager.configKeys[constants[7]], player.getName());
        text = text.replace(ActionManager.configKeys[constants[8]], player.getWorld().getName());
        text = text.replace(ActionManager.configKeys[constants[9]], String.valueOf(Bukkit.getOnlinePlayers().size()));
        text = text.replace(ActionManager.configKeys[constants[10]], String.valueOf(Bukkit.getMaxPlayers()));
        if (Main.placeholderapi) {
            text = PlaceholderAPI.setPlaceholders(player, text);
        }
        return text;
    }

    /**
     * Hashes s2 with the named MessageDigest and uses the full digest as the Blowfish key. Mode
     * constants[2] is 2, which is Cipher.DECRYPT_MODE. The method Base64-decodes s, decrypts it
     * and reads the result as UTF-8; any exception is printed and gives null.
     */
    private static String decryptBlowfish(final String s, final String s2) {
        try {
            final SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("").digest(s2.getBytes("UTF-8")), "Blowfish");
            final Cipher instance = Cipher.getInstance("Blowfish");
            instance.init(constants[2], key);
            return new String(instance.doFinal(Base64.getDecoder().decode(s.getBytes("UTF-8"))), "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String decryptDes(final String s, final String s2) {
        try {
            // DES needs an 8-byte key, so the digest is cut to constants[8] = 8 bytes, and
            // Arrays.copyOf zero-pads a shorter digest.
            final SecretKeySpec key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("").digest(s2.getBytes("UTF-8")), constants[8]), "DES");
            final Cipher instance = Cipher.getInstance("DES");
            instance.init(constants[2], key);
            return new String(instance.doFinal(Base64.getDecoder().decode(s.getBytes("UTF-8"))), "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
