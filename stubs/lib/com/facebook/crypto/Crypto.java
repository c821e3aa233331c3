// Stand-in for Conceal's Crypto (Conceal is native and can't run on a JVM): encrypts for real with
// AES-GCM from javax.crypto, the entity name bound in as associated data. Layout: IV (12) + ciphertext.
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final int IV_LENGTH = 12;

    private final KeyChain keyChain;

    public Crypto(KeyChain keyChain) {
        this.keyChain = keyChain;
    }

    public boolean isAvailable() {
        return true;
    }

    private Cipher cipher(int mode, byte[] iv, Entity entity)
            throws KeyChainException, CryptoInitializationException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"),
                    new GCMParameterSpec(128, iv));
            cipher.updateAAD(entity.bytes);
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    public byte[] encrypt(byte[] plain, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(iv);
            out.write(cipher(Cipher.ENCRYPT_MODE, iv, entity).doFinal(plain));
            return out.toByteArray();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public InputStream getCipherInputStream(InputStream in, Entity entity)
            throws KeyChainException, CryptoInitializationException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        new DataInputStream(in).readFully(iv);
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv, entity));
    }
}
