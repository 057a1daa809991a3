package elvivio.utils;

/** Short human sizes: bytes, K, M */
public class BytesFormat
{
	public static String format(int bytes)
	{
		if (bytes < 1024)
			return bytes + " bytes";
		if (bytes < 1024 * 1024)
			return bytes / 1024 + "K";
		return bytes / (1024 * 1024) + "M";
	}
}
