/*
 * Plays one sound at a time and reads packed game resources. init allocates one player slot and a
 * cache of sound payloads. storeSound copies an entry from the open resource into the first free
 * cache slot and maps the resource id to that slot. Play and stop requests only record a pending
 * action, which processQueue carries out later on player 0. The resource readers share dataStream,
 * streamPos, offsets and headerSize, so openResource must run before seekEntry, readEntry or the
 * array readers. The same shared stream also feeds the string table (loadTable, readString), next
 * to random-number and integer square-root helpers.
 */
package MMN;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import jukebox.CMIDlet;

public final class SoundManager {
    // Resource paths.
    public static String resourceRoot = "/MMN";

    public static CMIDlet midlet;

    public static PlayerCanvas canvas = null;

    static Display display = null;
    /**
     * Master volume percent; startPlayback multiplies it with the per-player volume and divides by
     * 100.
     */
    static int volume;
    /**
     * Number of cache slots in soundData and soundTypes.
     */
    static int cacheSize;
    // Cached sound resource payloads.
    static byte[][] soundData;
    /**
     * Entry type byte per cache slot, used as an index into mimeTypes.
     */
    private static int[] soundTypes;
    /**
     * Maps a resource id to the cache slot holding its payload.
     */
    private static Hashtable idMap;
    static Player[] players = new Player[1];
    // Pending action per player: 1 create, 2 start, 3 pause, 4 stop, 5 resume.
    private static int[] pendingActions;
    /**
     * Holds the cache slot index of the sound assigned to each player, not the resource id.
     */
    public static int[] soundIds;
    private static int[] priorities;
    /**
     * Player state: 0 none, 1 prefetched or paused, 2 started, 3 stopped.
     */
    private static int[] playerStates;
    private static int[] volumes;
    /**
     * Loop count per player; 0 becomes endless looping in startPlayback.
     */
    public static int[] loopCounts;
    // Index of the player slot currently playing (-1 = none).
    static int currentSlot = -1;
    static boolean soundEnabled = false;
    private static byte[] readBuffer;
    static InputStream dataStream;
    /**
     * Compared by reference in openResource, so only the same String object counts as already
     * open.
     */
    private static String currentResource;
    static int entryCount;
    /**
     * End offset of each entry relative to the end of the header, with offsets[0] fixed at 0.
     */
    private static int[] offsets;
    /**
     * Bytes taken by the count and the offset table, i.e. 4 + 4 * entryCount.
     */
    private static int headerSize;
    /**
     * Payload size of each entry, excluding its leading type byte.
     */
    static int[] sizes;
    /**
     * Bytes consumed from dataStream, used by seekEntry to skip forward or reopen.
     */
    private static int streamPos;
    static int entryType;
    /**
     * Indexed by an entry's type byte: 1 selects WAV and 2 selects MIDI.
     */
    static final String[] mimeTypes = {
        "?",
        "audio/x-wav",
        "audio/midi"
    };
    /**
     * Not created here, so it must be assigned before randomInRange is called.
     */
    static Random random;
    static int stringCount;
    static byte[] stringData;
    static int[] stringOffsets;

    /**
     * The canvas and its thread are created only once; later instances just refresh midlet.
     */
    public SoundManager() {
        midlet = CMIDlet.instance;
        if (canvas == null) {
            canvas = new PlayerCanvas();
            new Thread(canvas).start();
        }

    }

    public static void show() {
        if (display == null) {
            display = Display.getDisplay(midlet);
        }
        display.setCurrent(canvas);
        if (canvas != null) {
            canvas.showNotify();
        }
    }

    /**
     * Rebuilds the player arrays with 32 cache slots, dropping any cached payloads.
     */
    static void reset() {
        init(0x20);
    }

    static void cacheSound(int resourceId) {
        storeSound(resourceId);
    }

    static void unloadSound(int resourceId) {
        evictSound(resourceId);
    }

    static void playOnce(int resourceId) {
        playLoop(resourceId, 1);
    }

    /**
     * Ignored while sound is disabled; otherwise queues player 0 at volume 100 and priority 0,
     * where loops 0 means endless.
     */
    static void playLoop(int resourceId, int loops) {
        if (soundEnabled) {
            stopAllPlayback();
            queuePlay(0, resourceId, loops, 100, 0);
        }
    }

    /**
     * releasePlayer clears the pause that queueStopAll just queued, so the net effect is an
     * immediate release of player 0.
     */
    static void stopAllPlayback() {
        queueStopAll();
        releasePlayer(0);
    }

    /**
     * Every array is replaced, so earlier cache entries, id mappings and player states are lost;
     * the master volume returns to 100.
     */
    private static void init(int soundCacheSize) {
        if (players != null) {
            players = null;
        }
        players = new Player[1];

        if (pendingActions != null) {
            pendingActions = null;
        }
        pendingActions = new int[1];

        if (soundIds != null) {
            soundIds = null;
        }
        soundIds = new int[1];
        if (priorities != null) {
            priorities = null;
        }
        priorities = new int[1];

        if (playerStates != null) {
            playerStates = null;
        }
        playerStates = new int[1];
        if (volumes != null) {
            volumes = null;
        }
        volumes = new int[1];
        if (loopCounts != null) {
            loopCounts = null;
        }
        loopCounts = new int[1];

        cacheSize = soundCacheSize;
        idMap = new Hashtable<Integer, Integer>(cacheSize);
        if (soundData != null) {
            soundData = null;
        }
        soundData = new byte[cacheSize][];
        if (soundTypes != null) {
            soundTypes = null;
        }
        soundTypes = new int[cacheSize];
        volume = 0x64;
    }

    /**
     * Leaves every array null, so processQueue does nothing and init must run again before sounds
     * are cached or played.
     */
    static void clearAll() {
        queueStopAll();
        for (int slotIndex = 0; slotIndex < cacheSize; slotIndex++) {
            soundData[slotIndex] = null;
        }
        soundData = null;
        soundTypes = null;
        idMap = null;
        for (int playerIndex = 0; playerIndex < 1; playerIndex++) {
            releasePlayer(0);
        }
        players = null;
        pendingActions = null;
        soundIds = null;
        priorities = null;
        playerStates = null;
        volumes = null;
        loopCounts = null;
        System.gc();
    }

    /**
     * Needs the resource holding this entry to be open and at least one free slot among cacheSize.
     */
    private static void storeSound(int resourceId) {
        if (resourceId < 0) {
            return;
        }
        int emptySlot = 0;
        for (; soundData[emptySlot] != null; emptySlot++) {
        }
        soundData[emptySlot] = readEntry(resourceId);
        soundTypes[emptySlot] = entryType;
        idMap.put(new Integer(resourceId), new Integer(emptySlot));
    }

    /**
     * lookupSlot runs before remove because it reads the mapping being deleted.
     */
    private static void evictSound(int resourceId) {
        if (resourceId < 0) {
            return;
        }
        Integer key = new Integer(resourceId);
        int slotIndex = lookupSlot(resourceId);
        idMap.remove(key);
        soundData[slotIndex] = null;
        System.gc();
    }

    /**
     * An unmapped id makes get return null and the unboxing throw, which queuePlay and
     * isSoundPlaying catch.
     */
    private static int lookupSlot(int resourceId) {
        return ((Integer) idMap.get(new Integer(resourceId))).intValue();
    }

    /**
     * If this player already has the same slot prefetched (state 1), it is reused. Otherwise a
     * started player is kept when its stored priority is below the new one or it already plays
     * this slot. In any other case the player is released.
     */
    private static void queuePlay(int playerIndex, int resourceId, int loops, int vol, int priority) {
        if (resourceId < 0) {
            return;
        }
        int slotIndex;
        try {
            slotIndex = lookupSlot(resourceId);
        } catch (Exception e) {
            return;
        }
        boolean sameSound;
        if (!(sameSound = soundIds[playerIndex] == slotIndex && playerStates[playerIndex] == 1)) {
            if (playerStates[playerIndex] == 2 && (priorities[playerIndex] < priority || soundIds[playerIndex] == slotIndex)) {
                return;
            }
            releasePlayer(playerIndex);
        }
        pendingActions[playerIndex] = 2;
        soundIds[playerIndex] = slotIndex;
        priorities[playerIndex] = priority;
        loopCounts[playerIndex] = loops;
        volumes[playerIndex] = vol;

        // State 0 makes startPlayback build a fresh player for the new slot.
        if (!sameSound) {
            playerStates[playerIndex] = 0;
        }
    }

    /**
     * currentSlot is cleared at once, while the pause itself runs in processQueue.
     */
    static void queueStop(int playerIndex) {
        if (currentSlot == playerIndex) {
            currentSlot = -1;
        }
        pendingActions[playerIndex] = 3;
    }

    /**
     * realize and prefetch run before state 1 is recorded; any failure is swallowed and leaves the
     * state unchanged.
     */
    private static void createPlayer(int playerIndex) {
        try {
            int slotIndex = soundIds[playerIndex];
            players[playerIndex] = Manager.createPlayer(new ByteArrayInputStream(soundData[slotIndex]), mimeTypes[soundTypes[slotIndex]]);

            if (players[playerIndex] == null) {
                return;
            }
            players[playerIndex].realize();
            players[playerIndex].prefetch();
            playerStates[playerIndex] = 1;
        } catch (Exception e) {
        }
    }

    private static void startPlayback(int playerIndex) {
        try {
            int slotIndex = soundIds[playerIndex];
            // slotIndex was just read from soundIds, so only the state check decides whether a
            // player is created.
            if (soundIds[playerIndex] != slotIndex || playerStates[playerIndex] != 1) {
                createPlayer(playerIndex);
            }

            // Loop count 0 becomes -1, which MMAPI treats as endless. The level is then scaled by
            // the master volume, e.g. per-player 100 and master 50 give level 50.
            if (loopCounts[playerIndex] == 0) {
                players[playerIndex].setLoopCount(-1);
            } else {
                players[playerIndex].setLoopCount(loopCounts[playerIndex]);
            }
            ((VolumeControl) players[playerIndex].getControl("VolumeControl")).setLevel((volumes[playerIndex] * volume) / 100);

            players[playerIndex].start();
            currentSlot = playerIndex;
            playerStates[playerIndex] = 2;
        } catch (Exception e) {
        }
    }

    /**
     * State 1 lets a later queuePlay of the same slot reuse this player.
     */
    private static void pausePlayer(int playerIndex) {
        if (players[playerIndex] == null) {
            return;
        }
        try {
            players[playerIndex].stop();
        } catch (Exception e) {
        }
        playerStates[playerIndex] = 1;
    }

    static void stopPlayer(int playerIndex) {
        try {
            players[playerIndex].stop();
        } catch (Exception e) {
        }
        playerStates[playerIndex] = 3;
    }

    /**
     * Sets level 100 directly, without the per-player or master volume.
     */
    static void resumePlayer(int playerIndex) {
        try {
            ((VolumeControl) players[playerIndex].getControl("VolumeControl")).setLevel(100);
            players[playerIndex].start();
            playerStates[playerIndex] = 2;
        } catch (Exception e) {
        }
    }

    /**
     * Runs at most one pending action on player 0 and then clears it.
     */
    static void processQueue() {
        if (pendingActions == null) {
            return;
        }
        for (int playerIndex = 0; playerIndex < 1; playerIndex++) {
            try {
                if (pendingActions[0] == 0) {
                    continue;
                }
                switch (pendingActions[0]) {
                    case 1:
                        createPlayer(0);
                        break;
                    case 2:
                        startPlayback(0);
                        break;
                    case 3:
                        pausePlayer(0);
                        break;
                    case 4:
                        stopPlayer(0);
                        break;
                    case 5:
                        resumePlayer(0);
                        break;
                }
                pendingActions[0] = 0;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Any exception, such as an unmapped id, makes this report true.
     */
    static boolean isSoundPlaying(int playerIndex, int resourceId) {
        try {
            if (resourceId < 0) {
                return false;
            }
            if (playerStates[playerIndex] != 2) {
                return false;
            }
            if (soundIds[playerIndex] == lookupSlot(resourceId)) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Asks the Player itself rather than playerStates, so slot 0 must hold a player.
     */
    static boolean isStarted(int playerIndex) {
        if (players[playerIndex].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Stop, deallocate and close release the device resources in order. The state and pending
     * action are reset even when no player exists.
     */
    private static void releasePlayer(int playerIndex) {
        try {
            if (players[playerIndex] != null) {
                players[playerIndex].stop();
                players[playerIndex].deallocate();
                players[playerIndex].close();
                players[playerIndex] = null;
                System.gc();
            }
            playerStates[playerIndex] = 0;
            pendingActions[playerIndex] = 0;
        } catch (Exception e) {
        }
    }

    static void queueStopAll() {
        for (int playerIndex = 0; playerIndex < 1; playerIndex++) {
            queueStop(0);
        }
    }

    /**
     * seekEntry already consumed the type byte, so one more byte is skipped before the 4-byte
     * count. Values pass through a short cast, so 0xFFFF becomes -1.
     */
    static final short[] readShorts(int resourceId) {
        seekEntry(resourceId);
        readUnsignedByte();
        short[] array = new short[readInt()];
        for (int x = 0; x < array.length; x++) {
            array[x] = (short) readShort();
        }
        return array;
    }

    static final byte[] readBytes(int resourceId) {
        seekEntry(resourceId);
        readUnsignedByte();
        byte[] array = new byte[readInt()];
        for (int x = 0; x < array.length; x++) {
            array[x] = (byte) readUnsignedByte();
        }
        return array;
    }

    /**
     * Each sub-array has its own 4-byte length; a length of 0 leaves that element null.
     */
    static final byte[][] readByteArrays(int resourceId) {
        seekEntry(resourceId);
        readUnsignedByte();
        byte[][] array = new byte[readInt()][];
        for (int x = 0; x < array.length; x++) {
            int length = readInt();
            if (length != 0) {
                array[x] = new byte[length];
                for (int y = 0; y < array[x].length; y++) {
                    array[x][y] = (byte) readUnsignedByte();
                }
            }
        }
        return array;
    }

    /**
     * Loads the whole decoded resource into memory and parses its header. The same String object
     * returns at once without rereading.
     */
    static boolean openResource(String resName) {
        if (resName == currentResource) {
            return true;
        }
        if (dataStream != null) {
            closeResource();
        }
        currentResource = resName;
        try {
            dataStream = new ByteArrayInputStream(readResource(currentResource));
        } catch (Exception e) {
        }
        streamPos = 0;

        // Header: entry count followed by the end offset of each entry.
        entryCount = readInt();
        headerSize = 4;
        if (offsets != null) {
            offsets = null;
        }
        offsets = new int[entryCount + 1];
        if (sizes != null) {
            sizes = null;
        }
        sizes = new int[entryCount];
        offsets[0] = 0;
        for (int x = 0; x < entryCount; x++) {
            offsets[x + 1] = readInt();
            headerSize += 4;
            // The type byte is excluded, e.g. offsets 0, 10, 25 give sizes 9 and 14.
            sizes[x] = offsets[x + 1] - offsets[x] - 1;
        }
        return true;
    }

    /**
     * Moves the stream to an entry and reads its type byte into entryType. Seeking backwards
     * reopens the resource, because the stream is read forward only.
     */
    static void seekEntry(int index) {
        // Offsets are relative to the header end, e.g. with 3 entries headerSize is 16, so entry 1
        // at offset 10 starts at byte 26.
        int newPos = offsets[index] + headerSize;
        if (streamPos == newPos) {
            entryType = readUnsignedByte();
            return;
        }
        // From position 30 to a target of 20 the resource is reopened and 20 bytes are skipped.
        // From 10 to 20 only the 10-byte difference is skipped.
        if (streamPos > newPos) {
            dataStream = new ByteArrayInputStream(readResource(currentResource));
            streamPos = 0;
        } else {
            newPos -= streamPos;
        }
        skipBytes(newPos);
        entryType = readUnsignedByte();
    }

    /**
     * Skips in 256-byte chunks through readBuffer; streamPos advances by the requested counts, not
     * by what read returns.
     */
    static void skipBytes(int bytesToSkip) {
        try {
            if (readBuffer == null) {
                readBuffer = new byte[256];
            }
            while (bytesToSkip > 256) {
                dataStream.read(readBuffer, 0, 256);
                streamPos += 256;
                bytesToSkip -= 256;
            }
            if (bytesToSkip > 0) {
                dataStream.read(readBuffer, 0, bytesToSkip);
                streamPos += bytesToSkip;
            }
        } catch (Exception e) {
        }
    }

    /**
     * streamPos -1 marks no open stream until openResource resets it to 0.
     */
    static void closeResource() {
        try {
            if (currentResource != null) {
                currentResource = null;
            }
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
            }
            streamPos = -1;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * At end of stream read returns -1, which the mask turns into 255; streamPos advances either
     * way.
     */
    static int readUnsignedByte() {
        int value = 0;
        try {
            value = dataStream.read();
            streamPos++;
        } catch (Exception ex) {
        }
        return value & 0xFF;
    }

    static int readBytesInto(byte[] dest) {
        int bytesRead = 0;
        try {
            bytesRead = dataStream.read(dest);
            streamPos += bytesRead;
        } catch (Exception ex) {
        }
        return bytesRead;
    }

    static int readBytesRange(byte[] dest, int offset, int length) {
        int bytesRead = 0;
        try {
            bytesRead = dataStream.read(dest, offset, length);
            streamPos += bytesRead;
        } catch (Exception ex) {
        }
        return bytesRead;
    }

    /**
     * Ids outside 0..entryCount-1 return null. The entryType set by seekEntry is what storeSound
     * records for the slot.
     */
    static byte[] readEntry(int resourceId) {
        byte[] entryData = null;
        try {
            int offset = 0;
            if (resourceId < 0 || resourceId >= entryCount) {
                return null;
            }
            seekEntry(resourceId);
            entryData = new byte[sizes[resourceId]];
            offset = dataStream.read(entryData);
            streamPos += offset;
        } catch (Exception ex) {
        }
        return entryData;
    }

    /**
     * Little-endian unsigned 16-bit value, e.g. bytes 0x34, 0x12 give 0x1234.
     */
    static int readShort() {
        return readUnsignedByte() | (readUnsignedByte() << 8);
    }

    /**
     * Little-endian 32-bit value, e.g. bytes 0x10, 0, 0, 0 give 16.
     */
    private static int readInt() {
        return readUnsignedByte() | (readUnsignedByte() << 8) | (readUnsignedByte() << 16) | (readUnsignedByte() << 24);
    }

    /**
     * Returns a value in [min, max) when they differ, e.g. min 2 and max 5 give 2 + n % 3, so 2 to
     * 4; equal bounds return max.
     */
    static int randomInRange(int min, int max) {
        return max != min ? (min + (Math.abs(random.nextInt()) % (max - min))) : max;
    }

    /**
     * The range must hold at least one value other than exclude for the loop to end.
     */
    static int randomExcluding(int min, int max, int exclude) {
        int value;
        while ((value = randomInRange(min, max)) == exclude) {
            ;
        }
        return value;
    }

    /**
     * Finds the root one bit at a time from bit 15 down, so results are capped at 65535. For 10,
     * bit 2 gives trial 4, leaving result 2 and value 6; bit 1 gives trial 5, leaving result 3.
     */
    static int sqrt(long value) {
        long result = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long trial;
            if (value >= (trial = ((result << 1) + bit) << (int) shift--)) {
                result += bit;
                value -= trial;
            }
        } while ((bit >>= 1) > 0L);
        return (int) result;
    }

    /**
     * Each language has three consecutive tables, e.g. language 1 and index 0 load entry 3. The
     * entry holds a count, then count end offsets (stringOffsets[0] stays 0), then all string
     * bytes.
     */
    static void loadTable(String resName, int index) {
        index += PlayerCanvas.textLanguage * 3;

        openResource(resName);
        seekEntry(index);
        stringCount = 0;
        stringOffsets = null;
        stringData = null;
        stringCount = readInt();

        if (stringOffsets != null) {
            stringOffsets = null;
        }
        stringOffsets = new int[stringCount + 1];
        for (int i = 1; i < stringCount + 1; i++) {
            stringOffsets[i] = readInt();
        }

        if (stringData != null) {
            stringData = null;
        }
        stringData = new byte[stringOffsets[stringCount]];
        readBytesInto(stringData);
        closeResource();
    }

    /**
     * Length comes from consecutive offsets, e.g. offsets 5 and 12 give 7 bytes starting at 5; an
     * empty entry yields null.
     */
    static String readString(int index) {
        try {
            int dataLen = stringOffsets[index + 1] - stringOffsets[index];
            if (dataLen == 0) {
                return null;
            }
            int offset = stringOffsets[index];
            String firstChar = new String(stringData, offset, 1, "ISO-8859-1");
            // Entries starting with '@' have an alternative in the following entry.
            if (firstChar.compareTo("@") == 0) {
                if (PlayerCanvas.actors[0].stats[0] == 1) {
                    return readString(index + 1);
                }
                dataLen--;
                offset++;
            }
            if (PlayerCanvas.screenId == 24) {
                // '|' marks a line break.
                byte[] data = new byte[dataLen];
                for (int i = 0; i < dataLen; i++) {
                    if (stringData[offset + i] == '|') {
                        data[i] = 10;
                    } else {
                        data[i] = stringData[offset + i];
                    }
                }
                return new String(data, 0, dataLen, "ISO-8859-1");
            } else {
                return new String(stringData, offset, dataLen, "ISO-8859-1");
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Reads a 4-byte big-endian length, unlike the little-endian entry data, then that many bytes.
     * Those bytes are decompressed, and the stream is closed in finally. Any failure returns null.
     */
    private static byte[] readResource(String resName) {
        DataInputStream dis = null;
        try {
            // The resource starts with its big-endian payload length.
            // The length prefix is read as four bytes and masked so sign extension does not
            // corrupt it. The payload is then passed through PlayerCanvas.decompress.
            byte[] dataBuffer = new byte[((dis = new DataInputStream((currentResource.getClass()).getResourceAsStream(resourceRoot + resName))).readByte() << 24 & 0xFF000000)
                    | (dis.readByte() << 16 & 0xFF0000)
                    | (dis.readByte() << 8 & 0xFF00) | (dis.readByte() & 0xFF)];
            dis.readFully(dataBuffer);
            System.gc();
            return PlayerCanvas.decompress(dataBuffer);
        } catch (Exception ex) {
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
            }
        }
        return null;
    }
}
