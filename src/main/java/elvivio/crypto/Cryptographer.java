package elvivio.crypto;

/**
 * Encrypts the chat, messages and posts of a HLClientConnection.
 * The caller hands an implementation to HLClientConnection.setCryptographer.
 */
public interface Cryptographer
{
	public String encrypt(String key, String text);
	public String decrypt(String key, String text);
}
