package ch.garmevio.common.aboutbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.base.AboutListIds;
import app.analytics.AnalyticsLogger;
import app.store.AppListUrls;
import app.store.StoreLauncher;

import ch.garmevio.common.tools.DeviceInfo;
import ch.garmevio.common.tools.Tools;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows other apps from a remote text list. The list is cached in a private file, with its URL and
 * fetch time kept in preferences.
 */
public class MoreAppsFragment extends ListFragment
{
	/**
	 * Static, so at most one fetch runs across all instances of this fragment.
	 */
	private static boolean loading = false;
	/**
	 * Hash of the last applied content, used to skip re-parsing identical text.
	 */
	private int cacheHash;

	/**
	 * Represents the content of the cache.
	 */
	private static class CacheContent
	{
		public String title;
		public List<MoreAppsItem> items;
	}

	/**
	 * Represents a cache entry with meta infos.
	 */
	private class CacheEntry
	{
		public String url;
		public String content;
		public long time;

		public boolean isFresh()
		{
			long age = System.currentTimeMillis() - time;
			// Fresh means fetched within the last 86,400,000 ms (24 h). A fetch time in the future
			// counts as stale.
			return age < (1000 * 60 * 60 * 24) && age > 0;
		}
	}

	private class CacheLoadTask extends AsyncTask<Void, Void, Void>
	{
		private String url, content;
		private long time;

		@Override
		protected void onPreExecute()
		{
			loading = true;
		}

		@Override
		protected Void doInBackground(Void... args)
		{
			url = buildRequestUrl();
			content = Tools.fetchUrl(url);
			time = System.currentTimeMillis();
			return null;
		}

		@Override
		protected void onPostExecute(Void dummy)
		{
			// Runs on the UI thread. A failed fetch yields null, which both calls ignore, so the
			// previously shown list stays.
			saveCache(url, content, time);
			applyCache(content);
			loading = false;
		}
	}

	/**
	 * Parses the given cache and applies it.
	 */
	private void applyCache(String cache)
	{
		try
		{
			if (cache == null) return;
			// The hash is stored only after the adapter is set, so content that failed to apply is
			// parsed again next time.
			if (cacheHash == cache.hashCode()) return;
			CacheContent content = parseCache(cache);

			// Remove own package
			String myPackage = getActivity().getPackageName();
			// Iterates backwards so removals do not shift entries that are still unvisited. The
			// key is matched as a substring, e.g. "battery" matches "x.battery.free".
			for (int i = content.items.size() - 1; i >= 0; i--)
			{
				if (myPackage.contains(content.items.get(i).packageKey))
				{
					content.items.remove(i);
				}
			}

			// Set new contents
			setListAdapter(new AboutAdapter(getActivity(), content.items, content.title));
			cacheHash = cache.hashCode();
		}
		catch (Exception e) {}
	}

	/**
	 * Refreshes the list of more apps.
	 */
	private void refreshFromNetwork()
	{
		// Run only one loading task at any time
		if (!loading)
		{
			new CacheLoadTask().execute();
		}
	}

	/**
	 * Loads the cache from the device's internal memory.
	 * Never returns null.
	 */
	private CacheEntry loadCache()
	{
		CacheEntry entry = new CacheEntry();

		SharedPreferences prefs = getActivity().getSharedPreferences("CACHE_PREFERENCES", Context.MODE_PRIVATE);
		entry.url = prefs.getString("CACHE_URL", "");

		try
		{
			// A missing or unreadable file yields null content, which forces a network fetch. A
			// missing time reads as 0, which is stale.
			entry.content = Tools.readStream(getActivity().openFileInput("AboutBox.MoreApps.Cache.File"));
		}
		catch (Exception e)
		{
			entry.content = null;
		}

		entry.time = prefs.getLong("CACHE_TIME", 0);
		return entry;
	}

	/**
	 * Builds the request string.
	 */
	private String buildRequestUrl()
	{
		// Collect data
		String lc = Locale.getDefault().toString().replace("_", "-");
		String bra = DeviceInfo.getBrand();
		String dev = DeviceInfo.getDevice();
		int api = DeviceInfo.getApiLevel();

		// Sanity checks
		if (bra == null) bra = "";
		if (dev == null) dev = "";

		// Build and return url
		String url = AppListUrls.getAppListUrl();
		url = url.replace("##", lc);
		try
		{
			url = url.replace("$bra", URLEncoder.encode(bra, "UTF-8"));
			url = url.replace("$dev", URLEncoder.encode(dev, "UTF-8"));
			url = url.replace("$api", URLEncoder.encode(String.valueOf(api), "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {}
		return url;
	}

	/**
	 * Saves the given content under the given url.
	 */
	private void saveCache(String url, String content, long time)
	{
		// Null content is never stored, so a failed fetch keeps the previous cache.
		if (content == null) return;
		try
		{
			// Write content to file
			try (OutputStream os = getActivity().openFileOutput("AboutBox.MoreApps.Cache.File", Context.MODE_PRIVATE))
			{
				os.write(content.getBytes("UTF-8"));
				os.flush();
			}

			// Write url and time to cache prefs
			SharedPreferences.Editor e = getActivity().getSharedPreferences("CACHE_PREFERENCES", Context.MODE_PRIVATE).edit();
			e.putString("CACHE_URL", url);
			e.putLong("CACHE_TIME", time);
			e.commit();
		}
		catch (Exception e) {}
	}

	/**
	 * Tries to parse the given cache into list of items.
	 * Never returns null.
	 */
	private CacheContent parseCache(String cache)
	{
		CacheContent result = new CacheContent();
		result.title	= null;
		result.items 	= null;

		if (cache != null)
		{
			String lines[] = cache.split("\n");
			if (lines.length >= 2)
			{
				result.title = lines[1].replace("|||||", "");
			}
			result.items = new ArrayList<MoreAppsItem>();
			for (int i = 2; i < lines.length; i++)
			{
				result.items.add(new MoreAppsItem(lines[i]));
			}
		}
		return result;
	}


	/**
	 * Loads all cached and remote items.
	 */
	private void loadMoreApps()
	{
		CacheEntry entry = loadCache();
		// Cached content is used only if it was fetched for the current request URL. A change of
		// locale, brand, device or API level forces a refetch.
		if (entry.content != null && entry.url != null && entry.url.equals(buildRequestUrl()))
		{
			applyCache(entry.content);
			// Stale content is shown at once and then replaced when the refresh finishes.
			if (!entry.isFresh())
			{
				refreshFromNetwork();
			}
		}
		else
		{
			refreshFromNetwork();
		}
	}

	/**
	 * Called when an item has been selected.
	 */
	@Override
	public void onListItemClick(ListView list, View view, int position, long id)
	{
		super.onListItemClick(list, view, position, id);

		// Get selected entry
		AboutAdapter adapter = (AboutAdapter) list.getAdapter();
		MoreAppsItem item = adapter.getItem(position);
		openAppPage(item);
	}

	/**
	 * Opens the link of the given item.
	 */
	private void openAppPage(MoreAppsItem item)
	{
		StoreLauncher.openLink(getActivity(), item.storeLink);
		AnalyticsLogger.logMethodEvent(getContext(), "MoreApps", "OpenApp " + item.storeLink);
	}

	/**
	 * Called when a fragment is about to inflate its layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(AboutListIds.more_apps_fragment, container, false);
		loadMoreApps();
		return v;
	}
}
