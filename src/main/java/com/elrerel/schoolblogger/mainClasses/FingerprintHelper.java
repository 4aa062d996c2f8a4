/*
 * Runs fingerprint authentication with a keystore-backed cipher and reports the outcome through a
 * Callback. hasFingerprintCapabilities must come first: when the device has hardware and enrolled
 * fingerprints, it selects the MARSHMALLOW path and generates an AES key that requires user
 * authentication. authenticateWithFingerprint then builds a cipher from that key, wraps it in a
 * CryptoObject and starts listening through onResume. onPause and onResume cancel and restart
 * listening while a session is active, and selfCancelled keeps the cancellation error from a pause
 * away from the caller. Results coming from the system stop the session before they are forwarded,
 * and onDestroy drops every reference.
 */
package com.elrerel.schoolblogger.mainClasses;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.elrerel.defaultClasses.BaseActivity;
import com.elrerel.schoolblogger.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintHelper {

	/**
	 * Receives the outcome of a session; by the time any of these methods runs, listening has
	 * already been stopped.
	 */
	public interface Callback {
		void onAuthenticated();
		void onAuthenticationFailed();
		void onError(CharSequence errString, int errorCode);
		void onHelp(CharSequence helpString);
	}

	/**
	 * Every branch checks callback first because onDestroy nulls it. Each branch also ends the
	 * session, so a failed or help reading needs a new authenticateWithFingerprint call before the
	 * user can retry.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {

		@Override
		public void onAuthenticationError(int errorCode, CharSequence errString) {
			// selfCancelled is true after onPause cancelled the signal, so the error that
			// cancellation produces is dropped instead of reaching the caller.
			if (!selfCancelled && callback != null) {
				stopauthenticateWithFingerprint();
				callback.onError(errString, errorCode);
			}
		}

		@Override
		public void onAuthenticationFailed() {
			if (callback != null) {
				stopauthenticateWithFingerprint();
				callback.onAuthenticationFailed();
			}
		}

		@Override
		public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
			if (callback != null) {
				stopauthenticateWithFingerprint();
				callback.onHelp(helpString);
			}
		}

		@Override
		public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
			if (callback != null) {
				stopauthenticateWithFingerprint();
				callback.onAuthenticated();
			}
		}
	};

	private enum FingerprintImplementation {
		MARSHMALLOW,
		SAMSUNG
	}

	/**
	 * Alias under which createKeyMarshmallowImplementation stores the key and
	 * initCipherMarshmallowImplementation reads it back; the two must match.
	 */
	private static final String KEY_NAME = "IcarusPro";
	/**
	 * authenticateWithFingerprint marks a requested session that has not been stopped; onPause and
	 * onResume act only while it is true.
	 */
	private boolean authenticateWithFingerprint, spassListeningActive, selfCancelled;
	private BaseActivity context;
	private FingerprintImplementation fingerprintImplementation;
	private FingerprintManagerCompat fingerprintManager;
	private KeyGenerator keyGenerator;
	private KeyStore keyStore;
	private Cipher cipher;
	private FingerprintManagerCompat.CryptoObject cryptoObject;
	@TargetApi(Build.VERSION_CODES.M)
	private CancellationSignal cancellationSignal;
	private Callback callback;

	public FingerprintHelper(BaseActivity context, Callback callback) {
		this.context = context;
		this.callback = callback;
		this.fingerprintManager = FingerprintManagerCompat.from(context);
	}

	/**
	 * Does nothing unless hasFingerprintCapabilities has returned true, because
	 * fingerprintImplementation is null until then.
	 */
	public void authenticateWithFingerprint() {
		if (fingerprintImplementation != null) {
			authenticateWithFingerprint = true;

			switch (fingerprintImplementation) {
				case MARSHMALLOW:
					authenticateWithFingerprintMarshmallow();
					break;
				case SAMSUNG:
					authenticateWithFingerprintSamsung();
					break;
			}

			// onResume is reused to start listening because it checks the same flags and clears
			// selfCancelled.
			onResume();
		}
	}

	/**
	 * True only when hardware is present and at least one fingerprint is enrolled; every true
	 * result also regenerates the key under KEY_NAME.
	 */
	public boolean hasFingerprintCapabilities() {
		boolean hasFingerprintCapabilities = false;

		if (fingerprintManager != null) {
			try {
				hasFingerprintCapabilities = (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints());

				if (hasFingerprintCapabilities) {
					fingerprintImplementation = FingerprintImplementation.MARSHMALLOW;
					createKeyMarshmallowImplementation();
				}

			} catch (SecurityException e) {
				//sometimes we get something like permission not met(fingerprint), therefore we return false.
			}
		}

		return hasFingerprintCapabilities;
	}

	/**
	 * After this, every public method becomes a no-op because fingerprintImplementation is null.
	 */
	public void onDestroy() {
		context = null;
		fingerprintManager = null;
		fingerprintImplementation = null;
		keyGenerator = null;
		keyStore = null;
		cipher = null;
		cryptoObject = null;
		cancellationSignal = null;
		callback = null;
		authenticationCallback = null;
	}

	public void onPause() {
		if (fingerprintImplementation != null && authenticateWithFingerprint) {
			// Set before cancelling, so the error callback caused by this cancellation is ignored.
			selfCancelled = true;

			switch (fingerprintImplementation) {
				case MARSHMALLOW:
					stopListeningMarshmallowImplementation();
					break;
			}
		}
	}

	public void onResume() {
		if (fingerprintImplementation != null && authenticateWithFingerprint) {
			selfCancelled = false;

			switch (fingerprintImplementation) {
				case MARSHMALLOW:
					startListeningMarshmallowImplementation();
					break;
			}
		}
	}

	/**
	 * onPause must run while the session flag is still true, since it checks that flag; clearing
	 * the flag first would skip the cancellation.
	 */
	public void stopauthenticateWithFingerprint() {
		onPause();

		authenticateWithFingerprint = false;
	}

	private void authenticateWithFingerprintMarshmallow(){
		// cryptoObject is only replaced when the cipher is ready; on failure
		// initCipherMarshmallowImplementation has already reported the error.
		if (initCipherMarshmallowImplementation() && fingerprintManager != null && cipher != null) {
			cryptoObject = new FingerprintManagerCompat.CryptoObject(cipher);
		}
	}

	private void authenticateWithFingerprintSamsung() {
	}

	private void createKeyMarshmallowImplementation() {
		try {
			// Obtain a reference to the Keystore using the standard Android keystore container identifier ("AndroidKeystore")//
			keyStore = KeyStore.getInstance("AndroidKeyStore");

			//Initialize an empty KeyStore//
			keyStore.load(null);

			// KeyGenParameterSpec needs API 23; below that no key is generated and
			// initCipherMarshmallowImplementation returns false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

				//Initialize the KeyGenerator//
				keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());

				//Generate the key//
				keyGenerator.generateKey();

			}
		} catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | NoSuchProviderException |
			InvalidAlgorithmParameterException exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Returns true only on API 23 and up, after the key has been read and the cipher set to
	 * encrypt mode; with no keyStore it returns false without calling back.
	 */
	private boolean initCipherMarshmallowImplementation() {

			if(keyStore != null) {

				try {

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

						keyStore.load(null);
						SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
						cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
						cipher.init(Cipher.ENCRYPT_MODE, key);

						return true;
					}

				} catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException |

					NoSuchPaddingException e) {

					// The key is missing or was invalidated (a new fingerprint was enrolled), so there
					// is nothing to listen with: the caller hears it as an error.
					if (callback != null) {
						stopauthenticateWithFingerprint();
						// Every caught exception maps to the same error code, so the caller cannot
						// tell them apart.
						callback.onError(SchoolpraatBloggerModel.getStringFromResources(R.string.helaas_mislukt_probeer_nogmaals), FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE);
					}
				}
			}

		return false;
	}

	private void startListeningMarshmallowImplementation() {
		if (cryptoObject != null) {
			// Each listening pass gets a fresh signal, because stopping cancels the signal and
			// then clears it.
			cancellationSignal = new CancellationSignal();
			fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, authenticationCallback, null);
		}
	}

	private void stopListeningMarshmallowImplementation() {
		// Nulling the signal makes a second stop a no-op.
		if (cryptoObject != null && cancellationSignal != null) {
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}
}
