/*
 * Gives the phone a lasting identity: an RSA key pair held in the Android Keystore, whose public
 * key the web layer can read and whose private key signs messages. Both plugin methods get the key
 * through identity(), which creates it on first use.
 */
package com.galrinix.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

/**
 * synchronized so two first calls cannot both generate a key under the alias. The key is 2048-bit
 * RSA limited to SHA-256 with PKCS#1 padding, so signing must use that exact algorithm. Changing
 * ALIAS gives the phone a new identity.
 */
@CapacitorPlugin(name="MobileClock") public class MobileClockPlugin extends Plugin { private static final String ALIAS="farm-the-clock-phone-v1"; private synchronized KeyStore identity()throws Exception{KeyStore ks=KeyStore.getInstance("AndroidKeyStore");ks.load(null);if(!ks.containsAlias(ALIAS)){KeyPairGenerator g=KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,"AndroidKeyStore");g.initialize(new KeyGenParameterSpec.Builder(ALIAS,KeyProperties.PURPOSE_SIGN|KeyProperties.PURPOSE_VERIFY).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());g.generateKeyPair();}return ks;}
/**
 * The public key's standard encoded form is returned as single-line Base64, and any keystore
 * failure rejects the call.
 */
@PluginMethod public void publicKey(PluginCall call){try{KeyStore ks=identity();Certificate c=ks.getCertificate(ALIAS);JSObject r=new JSObject();r.put("publicKey",Base64.encodeToString(c.getPublicKey().getEncoded(),Base64.NO_WRAP));call.resolve(r);}catch(Exception e){call.reject("Unable to register this phone");}}
/**
 * The 3000 limit counts UTF-16 characters, not bytes. The UTF-8 bytes are signed with
 * SHA256withRSA to match the key's restrictions.
 */
@PluginMethod public void sign(PluginCall call){String message=call.getString("message");if(message==null||message.length()>3000){call.reject("Invalid clock approval");return;}try{KeyStore ks=identity();Signature s=Signature.getInstance("SHA256withRSA");s.initSign((PrivateKey)ks.getKey(ALIAS,null));s.update(message.getBytes(StandardCharsets.UTF_8));JSObject r=new JSObject();r.put("signature",Base64.encodeToString(s.sign(),Base64.NO_WRAP));call.resolve(r);}catch(Exception e){call.reject("Unable to verify this phone");}}
}
