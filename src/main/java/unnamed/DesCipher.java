/*
 * Encrypts and decrypts byte arrays with DES in CBC mode, using an 8-byte key built from a block
 * of key material. deriveKey looks for that material first in a bundled resource, then in
 * internalSettings under "navlogo", then through an HTTP GET, and caches what it finds in the
 * store. Each key byte is a seed byte plus a byte of the material's SHA-1 digest, and the key also
 * serves as the IV. encrypt keeps its key in the key field, while decrypt derives the key again on
 * every call; both share one cipher object that each call re-initialises.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class DesCipher
        implements Cipher
{
    /**
     * Must hold at least 8 bytes, since deriveKey reads seed[0] to seed[7].
     */
    private byte[] seed;
    private byte[] key;
    private BufferedBlockCipher cipher;

    // Key = seed + first 8 bytes of the SHA-1 of the logo image
    private byte[] deriveKey()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = getClass().getResourceAsStream("/com/talrino/client/j2me/navizon.png");
        byte[] data;
        if (in != null) {
            BufferedInput bis = new BufferedInput(in);
            DataOutputStream dos = new DataOutputStream(baos);
            // The char literal 'Ѐ' is U+0400, so the read buffer holds 1024 bytes.
            byte[] buf = new byte['Ѐ'];
            try
            {
                int bytesRead = 0;
                // Copies until read returns 0 or less; after a read error, the bytes copied so far
                // still become the key material and are cached.
                while ((bytesRead = bis.read(buf, 0, buf.length)) > 0) {
                    dos.write(buf, 0, bytesRead);
                }
                in.close();
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            }
            data = baos.toByteArray();
            AppController app = Utils.getPlatformUtil();
            app.internalSettings.putBytes("navlogo", data);
        } else {
            AppController app;
            if ((data = (app = Utils.getPlatformUtil()).internalSettings.getBytes("navlogo")) == null) {
                try
                {
                    Class c;
                    // The HTTP client is loaded by class name and used through the SoapClient
                    // type, so if that class is absent the catch is taken and data stays null.
                    SoapClient http = (SoapClient)(c = Class.forName("com.talrino.j2me.J2MEHTTPRequest")).newInstance();
                    http.setHeader("Content-type", "application/binary");
                    String resPath;
                    PacketData d = http.sendGet(Utils.replace(resPath = "h%t%t%p%%:%/%/%w%w%w%.%l%o%g%o%s%.%e%x%a%m%p%l%e%%/%i%m%g%/%l%o%%g%o%.%p%n%%g%", "%", ""));
                    if (d != null)
                    {
                        data = d.data;
                        app = Utils.getPlatformUtil();
                        app.internalSettings.putBytes("navlogo", data);
                    }
                }
                catch (Exception localException)
                {
                    System.out.println(localException.toString());
                }
            }
        }
        // Without key material there is no key; the callers then return no data
        if (data == null) {
            return null;
        }
        key = new byte[8];
        byte[] digest = digest(data);
        for (int i = 0; i < 8; i++) {
            // Byte addition wraps modulo 256: a seed byte of 100 plus a digest byte of 100 gives
            // 200, which is stored as -56.
            key[i] = ((byte)(seed[i] + digest[i]));
        }
        return key;
    }

    private byte[] processBlocks(byte[] bytes) throws InvalidCipherTextException
    {
        int outputLen = 0;
        // getOutputSize gives only an upper bound. processBytes plus doFinal report how many bytes
        // were really written, and the array is trimmed to that count. For example, 10 plaintext
        // bytes encrypt to 16, and decrypting those 16 allocates 16 and trims the result back to
        // 10.
        byte[] res = new byte[outputLen = cipher.getOutputSize(bytes.length)];
        int processLen = cipher.processBytes(bytes, 0, bytes.length, res, 0);
        // doFinal adds or strips the padding and throws InvalidCipherTextException on bad padding;
        // the callers catch it, print it and return an empty array.
        outputLen = processLen + cipher.doFinal(res, processLen);
        if (outputLen < res.length)
        {
            byte[] tmp = new byte[outputLen];
            System.arraycopy(res, 0, tmp, 0, outputLen);
            res = tmp;
        }
        return res;
    }

    // SHA-1 hash of the input
    public final byte[] digest(byte[] data)
    {
        byte[] resBuf = null;
        try
        {
            int resLen = 0;
            SHA1Digest digest;
            // SHA-1 yields 20 bytes, and deriveKey uses the first 8.
            resBuf = new byte[resLen = (digest = new SHA1Digest()).getDigestSize()];
            digest.update(data, 0, data.length);
            digest.doFinal(resBuf, 0);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        return resBuf;
    }

    // DES/CBC encryption with the cached derived key
    public final byte[] encrypt(byte[] data)
    {
        if (key == null) {
            key = deriveKey();
        }
        if (key == null) {
            return new byte[0];
        }
        // The key bytes double as the IV; decrypt builds the same parameters, which the ciphertext
        // needs in order to round-trip.
        ParametersWithIV params = new ParametersWithIV(new KeyParameter(key), key);
        cipher.init(true, params);
        byte[] resBuf = new byte[0];
        if ((data == null) || (data.length == 0)) {
            return resBuf;
        }
        try
        {
            resBuf = processBlocks(data);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        return resBuf;
    }

    // DES/CBC decryption with a freshly derived key
    public final byte[] decrypt(byte[] data)
    {
        byte[] resBuf = new byte[0];
        if ((data == null) || (data.length == 0)) {
            return new byte[0];
        }
        // deriveKey also overwrites the key field, so each decrypt refreshes the key that later
        // encrypt calls use.
        byte[] keyBuf = deriveKey();
        if (keyBuf == null) {
            return resBuf;
        }
        ParametersWithIV params = new ParametersWithIV(new KeyParameter(keyBuf), keyBuf);
        cipher.init(false, params);
        try
        {
            resBuf = processBlocks(data);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        return resBuf;
    }

    public DesCipher()
    {
        // placeholder key seed
        seed = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
        // PaddedBufferedBlockCipher pads with PKCS7 by default, so ciphertext grows by 1 to 8
        // bytes to a multiple of the 8-byte block.
        cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESEngine()));
    }
}
