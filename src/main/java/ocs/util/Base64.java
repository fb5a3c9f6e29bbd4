package ocs.util;

/*
 * Base64 with the standard alphabet, as the stored keystore is kept.
 */
public class Base64
{
	public static String encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String data)
	{
		return java.util.Base64.getDecoder().decode(data);
	}
}
