package stubs.device;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the device stand-in: the phone's APK signature check, which Robolectric cannot run. It
 * verifies a jar-signed (v1) APK with the JDK (every entry read against its signed digest) and
 * hands the signer's certificate to the package parser, as the platform does.
 */
@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
public final class SignedApkVerifier {
  @Implementation
  public static ParseResult<SigningDetails> verify(ParseInput input, String apkPath, int minSignatureScheme) {
    return read(input, apkPath);
  }

  @Implementation
  public static ParseResult<SigningDetails> unsafeGetCertsWithoutVerification(
      ParseInput input, String apkPath, int minSignatureScheme) {
    return read(input, apkPath);
  }

  /**
   * Lets SigningInfo answer from the signing details it was made with, as on a phone (Robolectric's
   * own shadow answers only what a test set on it).
   */
  @Implements(android.content.pm.SigningInfo.class)
  public static final class RealSigningInfo {}

  private static ParseResult<SigningDetails> read(ParseInput input, String apkPath) {
    try (JarFile jar = new JarFile(apkPath, true)) {
      CodeSigner[] signers = null;
      byte[] buf = new byte[8192];
      for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
        JarEntry entry = e.nextElement();
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        try (InputStream in = jar.getInputStream(entry)) {
          while (in.read(buf) >= 0) {}
        }
        if (entry.getCodeSigners() == null) {
          return input.error(-103, "unsigned entry " + entry.getName());
        }
        signers = entry.getCodeSigners();
      }
      if (signers == null) return input.error(-103, "no signed entries in " + apkPath);
      byte[] cert = signers[0].getSignerCertPath().getCertificates().get(0).getEncoded();
      return input.success(
          new SigningDetails(new Signature[] {new Signature(cert)}, SigningDetails.SignatureSchemeVersion.JAR));
    } catch (Exception e) {
      return input.error(-103, "cannot verify " + apkPath + ": " + e);
    }
  }
}
