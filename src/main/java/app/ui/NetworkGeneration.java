/*
 * Maps the current network generation to a numeric code: 2G gives 6, 3G gives 7, and any other
 * label gives 8, including an unknown network, which is reported as 4G.
 */
package app.ui;

import ch.garmevio.common.tools.Tools;

public class NetworkGeneration
{
	public static int getTalkTimeUnitCode()
	{
		String type = getNetworkType();

		if (type == null)
		{
			return 8;
		}

		switch (type)
		{
		case "2G":
			return 6;
		case "3G":
			return 7;
		default:
			return 8;
		}
	}

	private static String getNetworkType()
	{
		Tools.NetworkType network = Tools.getNetworkGeneration();
		if (network == Tools.NetworkType.UNKNOWN)
		{
			network = Tools.NetworkType.NETWORK_4G;
		}
		return network.getLabel();
	}

}
