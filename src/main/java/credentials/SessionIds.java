/*
 * Returns 16 random bytes from one shared SecureRandom as unpadded, URL-safe Base64 on a single
 * line, which is always 22 characters.
 */
package credentials;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * Makes the random log-session ids that each CredentialsClient carries.
 */
final class SessionIds
{
    private static final SecureRandom random = new SecureRandom();

    static String generate()
    {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
}
