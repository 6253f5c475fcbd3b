package quatezo.android.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * The codec priority lists of the three network types in one list. The order of the codecs of a
 * network type is their priority, highest first.
 */
public class Codecs
{
	// pal name, display name
	private static final String[][] AUDIO_CODECS = {
			{"OPUS", "Opus"},
			{"G722", "G.722"},
			{"PCMA", "PCMA"},
			{"PCMU", "PCMU"},
			{"GSM", "GSM"},
			{"ILBC", "iLBC"}
	};

	private static final String[][] VIDEO_CODECS = {
			{"H264", "H.264"},
			{"VP8", "VP8"},
			{"H263", "H.263"}
	};

	private final List<Codec> mCodecs = new ArrayList<Codec>();

	public Codecs()
	{
	}

	/**
	 * The enabled codecs of a server priority list, in its order. Empty names are skipped; a name
	 * that is not a known codec of that network type is kept with itself as display name.
	 */
	public static List<Codec> getFromServerList(String[] names, Codec.NetworkType networkType)
	{
		List<Codec> list = new ArrayList<Codec>();

		for (String name : names)
		{
			String palName = name.trim();
			if (palName.isEmpty())
				continue;

			String[] known = findKnown(palName, networkType);
			if (known != null)
				list.add(new Codec(known[0], known[1], networkType, true));
			else
				list.add(new Codec(palName, palName, networkType, true));
		}
		return list;
	}

	/**
	 * Appends the codecs that are not in the list yet (same name and network type); later
	 * duplicates are dropped.
	 */
	public void add(List<Codec> codecs)
	{
		for (Codec codec : codecs)
			add(codec);
	}

	public void add(Codec codec)
	{
		if (codec != null && get(codec.getPalName(), codec.getNetworkType()) == null)
			mCodecs.add(codec);
	}

	/**
	 * Appends every known codec missing for its network type, disabled, behind the configured
	 * ones, so the user can still enable it.
	 */
	public void addAllMissing()
	{
		for (Codec.NetworkType networkType : Codec.NetworkType.values())
		{
			for (String[] known : knownCodecs(networkType))
			{
				if (get(known[0], networkType) == null)
					mCodecs.add(new Codec(known[0], known[1], networkType, false));
			}
		}
	}

	/**
	 * The codec of that network type with that pal or display name (ignoring case), or null.
	 */
	public Codec get(String name, Codec.NetworkType networkType)
	{
		for (Codec codec : mCodecs)
			if (codec.getNetworkType() == networkType && codec.hasName(name))
				return codec;
		return null;
	}

	/**
	 * The codecs of one network type in priority order, as a new list.
	 */
	public List<Codec> getAsList(Codec.NetworkType networkType)
	{
		List<Codec> list = new ArrayList<Codec>();
		for (Codec codec : mCodecs)
			if (codec.getNetworkType() == networkType)
				list.add(codec);
		return list;
	}

	static String getKnownDisplayName(String palName, Codec.NetworkType networkType)
	{
		String[] known = findKnown(palName, networkType);
		return known != null ? known[1] : palName;
	}

	private static String[][] knownCodecs(Codec.NetworkType networkType)
	{
		return networkType == Codec.NetworkType.VIDEO ? VIDEO_CODECS : AUDIO_CODECS;
	}

	private static String[] findKnown(String name, Codec.NetworkType networkType)
	{
		for (String[] known : knownCodecs(networkType))
			if (known[0].equalsIgnoreCase(name) || known[1].equalsIgnoreCase(name))
				return known;
		return null;
	}
}
