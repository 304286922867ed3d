/*
 * Shows a logo on a black full-screen canvas for about two seconds and then hands control to the
 * Engine Midlet. The constructor decrypts the logo from a resource and makes the canvas current,
 * and startThread runs a loop that repaints every 50 ms while the canvas is shown. Decryption
 * hashes a salt and a 16-byte key with SHA-1 to seed RC4, decrypts the body, then checks a
 * trailing SHA-1 digest. Hash and cipher state live in instance fields, so each hash must start
 * with resetHash and finish with computeDigest before the next begins.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
    private int frameDelay;
    private long splashDuration;
    private long elapsed;
    public static MIDlet midlet;
    private Image logo;
    private byte logoVersion;
    private final byte[] rc4State;
    private int rc4i;
    private int rc4j;
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Counts only the bits of full blocks; finishHashInto adds the buffered tail.
     */
    private long bitCount;
    private int bufferOffset;
    private byte[] block;
    private int[] schedule;
    private static String[] encodedStrings;
    public static int[] scrambleTable = new int[20];
    private int scrambleIndex = 0;

    // RC4 key schedule
    private final void rc4Init(byte[] keyBuf) {
        for (int idx = 0; idx < 256; idx++) {
            this.rc4State[idx] = (byte) idx;
        }
        int j = 0;
        for (int idx = 0; idx < 256; idx++) {
            // Because + binds tighter than &, the whole signed sum is reduced mod 256, so negative
            // byte values do no harm.
            j = j + this.rc4State[idx] + keyBuf[idx % keyBuf.length] & 0xff;
            byte tmp = this.rc4State[idx];
            this.rc4State[idx] = this.rc4State[j];
            this.rc4State[j] = tmp;
        }
        // Resetting i and j starts the keystream from its first byte.
        this.rc4i = 0;
        this.rc4j = 0;
    }

    private final void rc4ProcessInPlace(byte[] buf, int off, int len) {
        rc4Process(buf, off, buf, off, len);
    }

    private final void rc4Process(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int offA = this.rc4i;
        int offB = this.rc4j;

        for (int pos = 0; pos < len; pos++) {
            offA = offA + 1 & 0xff;
            offB = offB + this.rc4State[offA] & 0xff;
            byte a = this.rc4State[offA];
            this.rc4State[offA] = this.rc4State[offB];
            this.rc4State[offB] = a;
            // This is an XOR with the keystream, so the same call both encrypts and decrypts.
            dst[dstOff + pos] = (byte)(src[srcOff + pos] ^ this.rc4State[this.rc4State[offA] + this.rc4State[offB] & 0xff]);
        }

        // Saving i and j lets consecutive calls continue one keystream.
        this.rc4i = offA;
        this.rc4j = offB;
    }

    // SHA-1 initial state
    private final void resetHash() {
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = 0;
        this.bitCount = 0L;
        this.bufferOffset = 0;
        this.h4 = -1009589776;
        // finishHashInto nulls these buffers, so every new hash needs this call first.
        this.block = new byte[64];
        this.schedule = new int[80];
    }

    private final void hashUpdate(byte[] data, int off, int len) {
        if (this.bufferOffset > 0) {
            int hsDiff = 64 - this.bufferOffset;
            // Input too short to fill the partial block skips to the final copy: decryptResource
            // adds 7 then 16 bytes, leaving 23 buffered and no block processed.
            if (len >= hsDiff) {
                System.arraycopy(data, off, this.block, this.bufferOffset, hsDiff);
                processBlock(this.block, 0);
                this.bufferOffset = 0;
                off += hsDiff;
                len -= hsDiff;
            }
        }
    
        // Whole blocks are hashed straight from the input without copying.
        while (len >= 64) {
            processBlock(data, off);
            off += 64;
            len -= 64;
        }

        System.arraycopy(data, off, this.block, this.bufferOffset, len);
        this.bufferOffset += len;
    }
    private final byte[] computeDigest() {
        byte[] arg = new byte[20];
        finishHashInto(arg, 0);
        return arg;
    }

    private final void finishHashInto(byte[] data, int off) {
        if (this.block != null) {
            int dataFrameOffset = this.bufferOffset;
            // Each tail byte adds eight bits; 23 buffered bytes give 184.
            long hashf = this.bitCount + (dataFrameOffset << 3);
            // -128 is the 0x80 byte that starts SHA-1 padding.
            this.block[dataFrameOffset++] = -128;
    
            // Past 56 bytes there is no room for the 8-byte length, so this block is zero-filled
            // and hashed and the length goes into an extra block; a 60-byte tail takes this path.
            if (dataFrameOffset > 56) {
                while (dataFrameOffset < 64) {
                    this.block[dataFrameOffset++] = 0;
                }
                processBlock(this.block, 0);
                dataFrameOffset = 0;
            }
    
            while (dataFrameOffset < 56) {
                this.block[dataFrameOffset++] = 0;
            }
    
            writeIntBE(this.block, 56, (int)(hashf >> 32));
            writeIntBE(this.block, 60, (int)hashf);
    
            processBlock(this.block, 0);
            // With block null, a second call only rewrites the same digest, and hashUpdate would
            // throw until resetHash runs.
            this.block = null;
            this.schedule = null;
        }
    
        writeIntBE(data, off, this.h0);
        writeIntBE(data, off + 4, this.h1);
        writeIntBE(data, off + 8, this.h2);
        writeIntBE(data, off + 12, this.h3);
        writeIntBE(data, off + 16, this.h4);
    }

    private final void processBlock(byte[] bufBlock, int offset) {
        int[] w = this.schedule;
        for (int idx = 0; idx < 16; idx++) {
            // The first byte is left unmasked because its sign extension is shifted out by << 24.
            w[idx] = bufBlock[offset] << 24 |
                     (bufBlock[offset + 1] & 0x000000FF) << 16 |
                     (bufBlock[offset + 2] & 0x000000FF) << 8 |
                     (bufBlock[offset + 3] & 0x000000FF);
            offset += 4;
        }
    
        for (int idx = 16; idx < 80; idx++) {
            int mixed = w[idx - 3] ^ w[idx - 8] ^ w[idx - 14] ^ w[idx - 16];
            // Rotates the mix left by one bit.
            w[idx] = mixed << 1 | mixed >>> 31;
        }
    
        int hA = this.h0;
        int hB = this.h1;
        int hC = this.h2;
        int hD = this.h3;
        int hE = this.h4;
    
        for (int idx = 0; idx < 80; idx++) {
            int f;
            int k;
    
            if (idx < 20) {
                f = (hB & hC) | (~hB & hD);
                k = 0x5A827999;
            } else if (idx < 40) {
                f = hB ^ hC ^ hD;
                k = 0x6ED9EBA1;
            } else if (idx < 60) {
                // Majority of B, C and D for rounds 40 to 59.
                f = (hB & hC) | (hB & hD) | (hC & hD);
                k = 0x8F1BBCDC;
            } else {
                f = hB ^ hC ^ hD;
                k = 0xCA62C1D6;
            }
    
            int temp = ((hA << 5) | (hA >>> 27)) + f + hE + w[idx] + k;
            hE = hD;
            hD = hC;
            hC = (hB << 30) | (hB >>> 2);
            hB = hA;
            hA = temp;
        }
    
        this.h0 += hA;
        this.h1 += hB;
        this.h2 += hC;
        this.h3 += hD;
        this.h4 += hE;
        // Each 64-byte block adds 512 bits.
        this.bitCount += 512L;
    }

    private static void writeIntBE(byte[] data, int off, int value) {
        data[off] = (byte)(value >>> 24);
        data[off + 1] = (byte)(value >>> 16);
        data[off + 2] = (byte)(value >>> 8);
        data[off + 3] = (byte)value;
    }

    public SplashCanvas() {
        this.logoVersion = 2;
        this.rc4State = new byte[256];
    }

    public SplashCanvas(MIDlet passedMidlet) {
        this.logoVersion = 2;
        this.rc4State = new byte[256];
        // 50 ms frames over 2000 ms give about 40 frames while shown.
        this.frameDelay = 50;
        this.splashDuration = 2000L;
        this.elapsed = 0L;
        midlet = passedMidlet;
        loadLogo();
        setFullScreenMode(true);
        // While this canvas is current, getForeignDisplayable returns null.
        Display.getDisplay(midlet).setCurrent(this);

    }

    /**
     * Returns the current screen only when it is neither null nor a splash, which Midlet reads as
     * another screen having taken over.
     */
    public static Displayable getForeignDisplayable() {
        if (Display.getDisplay(midlet).getCurrent() == null)
            return null;
        if (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas)
            return null;
        return Display.getDisplay(midlet).getCurrent();
    }

    public final void startThread() {
        new Thread(this).start();
    }

    public final void run() {
        // Time counts only while the canvas is shown, so a hidden splash does not use up its two
        // seconds.
        while (this.elapsed <= this.splashDuration) { 
            if (isShown()) { 
                long startTime = System.currentTimeMillis();
                updateScrambleTable();
                repaint();
                serviceRepaints();

                int frameTime = (int)(System.currentTimeMillis() - startTime);
                // A 12 ms frame sleeps 38 ms and adds 38 to elapsed; a frame of 50 ms or more adds
                // 50.
                if (frameTime < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - frameTime);
                    } catch (Exception e) {}
                    this.elapsed += (this.frameDelay - frameTime);
                } else {
                    this.elapsed += this.frameDelay;
                }
            }
        }
        onLoadComplete();
        try {
            // Exceptions from the handover, including a failed cast when the MIDlet is not the
            // Engine Midlet, are ignored.
            launchMidlet();
        } catch (Exception e) {}
    }

    private final void onLoadComplete() {
    }

    private final void loadLogo() {
        try {
            String basePath = decodeString(encodedStrings[0]);
            // readEncryptedResource returns null on any failure, so reading its length throws and
            // the catch ends the MIDlet.
            byte[] encryptedLogo = readEncryptedResource(decodeString("").getClass().getResourceAsStream(basePath));
            this.logo = Image.createImage(encryptedLogo, 0, encryptedLogo.length);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    public final byte[] readEncryptedResource(InputStream is) {
        byte[] chunk = new byte[1024];
        int j = -1;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads the whole stream in 1024-byte chunks until read returns zero or less.
            while ((j = is.read(chunk)) > 0) {
                buffer.write(chunk, 0, j);
            }
            // The 16-byte key takes the first 8 bytes of each of two decoded strings; any
            // exception here or in decryption yields null.
            byte[] keyBuffer = new byte[16];
            System.arraycopy(decodeString(encodedStrings[2]).getBytes(), 0, keyBuffer, 0, 8);
            System.arraycopy(decodeString(encodedStrings[1]).getBytes(), 0, keyBuffer, 8, 8);
            return decryptResource(keyBuffer, buffer.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    private final void updateScrambleTable() {
        // Each frame rewrites one entry by taking its low 16 bits as a char and passing it through
        // decodeString, which at position 0 just subtracts one; after 20 frames the guard leaves
        // the table alone while scrambleIndex keeps counting.
        if (this.scrambleIndex < 20) scrambleTable[this.scrambleIndex] = decodeString("" + (char) scrambleTable[this.scrambleIndex]).charAt(0);
            this.scrambleIndex += 1;
    }
    /**
     * Registers the instance before showing the main screen, so exitGame can later call
     * notifyDestroyed.
     */
    public final void launchMidlet() throws Exception {
        ((Midlet)midlet).registerMidlet();
        ((Midlet)midlet).resumeMainScreen();
    }

    protected final void paint(Graphics g) {
        g.setColor(0x00000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x00ffffff);
        // Anchor 3 is Graphics.HCENTER plus VCENTER, centring the logo.
        if (this.logo != null) {
            g.drawImage(this.logo, getWidth() / 2, getHeight() / 2, 3);
        }
    }

    // Layout: version byte, 7 salt bytes, then RC4 data holding size, marker, payload and a SHA-1 digest
    private final byte[] decryptResource(byte[] keyMaterial, byte[] encryptedData) {
        int fileLength = encryptedData.length;
        // 36 bytes is the minimum: 8 header bytes, 8 for size and marker, and a 20-byte digest;
        // byte 0 must equal logoVersion, 2.
        if ((fileLength < 36) || (encryptedData[0] != this.logoVersion))
            throw new IllegalArgumentException();
        resetHash();
        // The RC4 key is the 20-byte SHA-1 of the seven salt bytes followed by the 16-byte key.
        hashUpdate(encryptedData, 1, 7);
        hashUpdate(keyMaterial, 0, keyMaterial.length);
        rc4Init(computeDigest());
        byte[] decrypted = new byte[fileLength - 8];
        rc4Process(encryptedData, 8, decrypted, 0, fileLength - 8);
    
        resetHash();
        hashUpdate(encryptedData, 0, 8);
        // The check covers the plain 8-byte header and the decrypted bytes before the digest: a
        // 100-byte file gives 92 decrypted bytes, hashes the first 72 and compares against bytes
        // 72 to 91.
        hashUpdate(decrypted, 0, fileLength - 28);
        byte[] digest = computeDigest();
        for (int idx = 0; idx < 20; idx++)
            if (digest[idx] != decrypted[(fileLength - 28 + idx)])
                throw new IllegalArgumentException();
        int payloadSize = readInt(decrypted, 0);
        int digestCheck = readInt(decrypted, 4);
        byte[] content = new byte[payloadSize];
        // The second int must be -1, that is, all bits set.
        if (digestCheck != -1)
            throw new IllegalArgumentException();
        // Copies the fileLength - 36 bytes between the 8-byte prefix and the digest, 64 for a
        // 100-byte file.
        System.arraycopy(decrypted, 8, content, 0, fileLength - 36);
        return content;
    }

    private static int readInt(byte[] src, int off) {
        return (src[off] & 0x000000FF) << 24 | 
               (src[off + 1] & 0x000000FF) << 16 | 
               (src[off + 2] & 0x000000FF) << 8 | 
               (src[off + 3] & 0x000000FF);
    }
    
    public static String decodeString(String str) {
        char[] data = new char[str.length()];
        str.getChars(0, str.length(), data, 0);
        // Each char becomes (c - 1) XOR its index, so 0x64 at index 2 becomes 0x63 ^ 2 = 0x61.
        for (char pos = '\000'; pos < data.length; pos++) {
            data[pos] = (char)((data[pos] - 1) ^ (char)pos);
        }
        return new String(data);
    }
    static {
        // Fixed start values that updateScrambleTable rewrites one per frame.
        scrambleTable[0] = 24033804;
        scrambleTable[1] = -1690685969;
        scrambleTable[2] = 976088924;
        scrambleTable[3] = -588518805;
        scrambleTable[4] = 632763616;
        scrambleTable[5] = -1816492435;
        scrambleTable[6] = -660915667;
        scrambleTable[7] = -1385821946;
        scrambleTable[8] = -814626387;
        scrambleTable[9] = 1557982186;
        scrambleTable[10] = 1121778429;
        scrambleTable[11] = -336958548;
        scrambleTable[12] = 1189475873;
        scrambleTable[13] = -458548293;
        scrambleTable[14] = 465268806;
        scrambleTable[15] = 1567272664;
        scrambleTable[16] = 1042161153;
        scrambleTable[17] = -37737368;
        scrambleTable[18] = 1329966438;
        scrambleTable[19] = -336958548;
        String[] b = new String[] {"", "", ""};
        char[] data = (b[0]).toCharArray();
        // Each of the three strings is XORed with a key repeating every five positions and stored
        // back, so encodedStrings holds the results that decodeString is later applied to.
        for (int i = 0; i < data.length; i++)
            data[i] = (char)(data[i] ^ 
                    ((i % 5 == 0) ? '0' : ((i % 5 == 1) ? 'i' :
                    ((i % 5 == 2) ? '2' : ((i % 5 == 3) ? 'P' : '5')))));
        String str = new String(data);
        data = null;
        System.out.println("good");
        b[0] = str;

        char[] chars = (b[1] = "").toCharArray();
        for (int m = 0; m < chars.length; m++)
            chars[m] = (char)(chars[m] ^
                    ((m % 5 == 0) ? '0' : ((m % 5 == 1) ? 'i' :
                    ((m % 5 == 2) ? '2' : ((m % 5 == 3) ? 'P' : '5')))));
        str = new String(chars);
        chars = null;
        System.out.println("good");
        b[1] = str;

        char[] str2 = (b[2] = "").toCharArray();
        for (int k = 0; k < str2.length; k++) {
                str2[k] = (char)(str2[k] ^
                        (k % 5 == 0 ? '0' : (k % 5 == 1 ? 'i' : (k % 5 == 2 ? '2' : (k % 5 == 3 ? 'P' :
                        '5')))));                
        }

        String res = new String(str2);
        str2 = null;
        System.out.println("good");
        b[2] = res;
        encodedStrings = b;
    }
}
