/*
 * Keeps the stored profiles in a list owned by one VpnManager per application context. The profile
 * in use, the group and the selected server live in static fields that outlive a replaced
 * instance, so a rebuilt list keeps the earlier pick. getInstance fills the list from preferences
 * and reads the group and server back, and every change to the list rewrites the whole JSON array
 * through store. The plain static setters change memory only, while the save, mark and reset
 * methods also write preferences with commit, so the change is on disk when they return.
 */
package cc.rocket.kylin.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.rocket.kylin.ServerInfo;
import cc.rocket.kylin.VpnProfile;

/**
 * The profile store: the stored profiles, the profile in use, the last connected one, the group
 * sent with preauth3 and the server picked in the list. All of it is kept in the "vpnprofiles"
 * preferences: "profiles" (JSON array), "current" and "lastconnected" (profile uuids), "group"
 * and "selectedserver" (JSON objects).
 */
public class VpnManager
{
	private static final String PREFS = "vpnprofiles";
	private static VpnManager instance;
	private static VpnProfile currentProfile;
	private static ServerInfo currentGroup;
	private static ServerInfo selectedServer;

	private final Context context;
	private final List<VpnProfile> profiles = new ArrayList<VpnProfile>();

	private VpnManager(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static synchronized VpnManager getInstance(Context context)
	{
		// A new instance is built when none exists or the application context differs. Otherwise
		// the cached list is returned without reading preferences again.
		if (instance == null || instance.context != context.getApplicationContext())
		{
			instance = new VpnManager(context);
			instance.loadProfiles(context);
			SharedPreferences prefs = prefs(context);
			// A missing or unreadable entry leaves the field null.
			currentGroup = readServer(prefs.getString("group", null));
			selectedServer = readServer(prefs.getString("selectedserver", null));
		}
		return instance;
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public synchronized void loadProfiles(Context context)
	{
		SharedPreferences prefs = prefs(context);
		profiles.clear();
		try
		{
			JSONArray list = new JSONArray(prefs.getString("profiles", "[]"));
			for (int i = 0; i < list.length(); i++)
			{
				profiles.add(readProfile(list.getJSONObject(i)));
			}
		} catch (JSONException e)
		{
			// Any JSON error, even one malformed profile or one missing required key, empties the
			// whole list rather than keeping the entries read so far.
			profiles.clear();
		}
		// The profile in use keeps its place; without one, the stored pick, the last connected or
		// the first stored profile takes it.
		VpnProfile stored = currentProfile != null ? find(currentProfile.getUuid()) : find(prefs.getString("current", null));
		// E.g. a currentProfile whose uuid is no longer stored stays as it is, since
		// currentProfile is not null. One that is still stored is replaced by the freshly read
		// object with that uuid.
		if (stored == null && currentProfile == null)
		{
			stored = find(prefs.getString("lastconnected", null));
			if (stored == null && !profiles.isEmpty())
			{
				stored = profiles.get(0);
			}
		}
		if (stored != null)
		{
			currentProfile = stored;
		}
	}

	public void reloadProfiles(Context context)
	{
		loadProfiles(context);
	}

	public VpnProfile getCurrentProfile()
	{
		return currentProfile;
	}

	public synchronized Collection<VpnProfile> getProfiles()
	{
		// A copy, so callers can iterate while the list changes; the profile objects themselves
		// are shared.
		return new ArrayList<VpnProfile>(profiles);
	}

	public synchronized void clearProfiles()
	{
		profiles.clear();
		store();
	}

	public synchronized void addProfile(VpnProfile profile)
	{
		profiles.add(profile);
		store();
	}

	public ServerInfo getCurrentGroup()
	{
		return currentGroup;
	}

	public ServerInfo getSelectedServer()
	{
		return selectedServer;
	}

	public static VpnProfile getProfile(Context context, String uuid)
	{
		return getInstance(context).find(uuid);
	}

	/**
	 * Same effect as setCurrentProfile; neither writes preferences.
	 */
	public static void setDefaultProfile(VpnProfile profile)
	{
		currentProfile = profile;
	}

	public static void setCurrentProfile(VpnProfile profile)
	{
		currentProfile = profile;
	}

	public static void saveCurrentProfile(Context context, VpnProfile profile)
	{
		saveProfile(context, profile);
		// saveProfile runs first, so the uuid written under current names a profile already in the
		// list.
		prefs(context).edit().putString("current", profile.getUuid()).commit();
	}

	public static void saveProfile(Context context, VpnProfile profile)
	{
		VpnManager manager = getInstance(context);
		// Locks the same monitor as the synchronized instance methods, so a save cannot interleave
		// with loadProfiles or addProfile.
		synchronized (manager)
		{
			VpnProfile old = manager.find(profile.getUuid());
			if (old != null)
			{
				// A profile with the same uuid is replaced at its position and a new uuid is
				// appended, so the order of first saving is kept.
				manager.profiles.set(manager.profiles.indexOf(old), profile);
			} else
			{
				manager.profiles.add(profile);
			}
			manager.store();
		}
	}

	public static void setLastConnected(Context context, VpnProfile profile)
	{
		// Also makes the profile current in memory; current in preferences is left as it was.
		currentProfile = profile;
		prefs(context).edit().putString("lastconnected", profile.getUuid()).commit();
	}

	public static void markStopped(Context context)
	{
		// Only the lastconnected mark goes; current and the profile list stay.
		prefs(context).edit().remove("lastconnected").commit();
	}

	public static void setCurrentGroup(ServerInfo group)
	{
		// Memory only; saveGroup is the preferences half and does not change this field.
		currentGroup = group;
	}

	public static void saveGroup(Context context, ServerInfo group)
	{
		prefs(context).edit().putString("group", writeServer(group)).commit();
	}

	public static void setSelectedServer(ServerInfo server)
	{
		selectedServer = server;
	}

	/**
	 * The picked server is also the group that preauth3 asks for: id as the group id, name as its
	 * name, type as the group type and defaultServer as its default flag. (The list also sets the
	 * default row it draws, which is no pick.)
	 */
	public static void saveSelectedServer(Context context, ServerInfo server)
	{
		setSelectedServer(server);
		ServerInfo group = new ServerInfo();
		group.type = server.id;
		group.groupName = server.name;
		group.groupType = server.type;
		group.groupDefaultServer = server.defaultServer;
		currentGroup = group;
		// Both entries go in one commit, so the new server and its group are written together.
		prefs(context).edit().putString("selectedserver", writeServer(server)).putString("group", writeServer(currentGroup)).commit();
	}

	/** Drops the selection, the group and the connected mark (the server list changed). */
	public static void reset(Context context)
	{
		selectedServer = null;
		currentGroup = null;
		// With lastconnected removed, loadProfiles can no longer fall back to the last connected
		// profile.
		prefs(context).edit().remove("selectedserver").remove("group").remove("lastconnected").commit();
	}

	private VpnProfile find(String uuid)
	{
		// Linear search by uuid. A null uuid matches nothing, and with duplicate uuids the first
		// one wins.
		for (VpnProfile profile : profiles)
		{
			if (profile.getUuid().equals(uuid))
			{
				return profile;
			}
		}
		return null;
	}

	/**
	 * Callers hold the instance lock, so the list does not change while it is serialised. A
	 * JSONException returns before anything is written, so the previous stored array stays.
	 */
	private void store()
	{
		JSONArray list = new JSONArray();
		try
		{
			for (VpnProfile p : profiles)
			{
				JSONArray remotes = new JSONArray();
				for (VpnProfile.Connection c : p.connections)
				{
					remotes.put(new JSONObject().put("host", c.serverName).put("port", c.serverPort));
				}
				list.put(new JSONObject().put("uuid", p.uuid).put("name", p.name).put("connections", remotes)
						.put("customConfig", p.customConfig).put("tunnelServer", p.tunnelServer).put("tunnelObfs", p.tunnelObfs)
						.put("tunnelMethod", p.tunnelMethod).put("packageList", new JSONArray(p.packageList)).put("bypassMode", p.bypassMode)
						.put("type", p.type).put("defaultServer", p.defaultServer).put("extraJson", p.extraJson));
			}
		} catch (JSONException e)
		{
			return;
		}
		prefs(context).edit().putString("profiles", list.toString()).commit();
	}

	/**
	 * The get calls make uuid, connections, customConfig, packageList, bypassMode and type
	 * required, and any one missing throws, which in loadProfiles drops every profile. The opt
	 * fields fall back to null, an empty string or "{}".
	 */
	private static VpnProfile readProfile(JSONObject o) throws JSONException
	{
		VpnProfile p = new VpnProfile();
		p.uuid = o.getString("uuid");
		p.name = o.optString("name", null);
		JSONArray remotes = o.getJSONArray("connections");
		p.connections = new VpnProfile.Connection[remotes.length()];
		for (int i = 0; i < remotes.length(); i++)
		{
			p.connections[i] = new VpnProfile.Connection();
			p.connections[i].serverName = remotes.getJSONObject(i).getString("host");
			p.connections[i].serverPort = remotes.getJSONObject(i).getInt("port");
		}
		p.customConfig = o.getString("customConfig");
		p.tunnelServer = o.optString("tunnelServer", null);
		p.tunnelObfs = o.optString("tunnelObfs", "");
		p.tunnelMethod = o.optString("tunnelMethod", null);
		JSONArray apps = o.getJSONArray("packageList");
		for (int i = 0; i < apps.length(); i++)
		{
			p.packageList.add(apps.getString(i));
		}
		p.bypassMode = o.getInt("bypassMode");
		p.type = o.getInt("type");
		p.defaultServer = o.optString("defaultServer", null);
		p.extraJson = o.optString("extraJson", "{}");
		return p;
	}

	/**
	 * The group fields go under the keys title, count and status, which readServer reads back. A
	 * JSONException returns null, which putString treats as removing the key.
	 */
	private static String writeServer(ServerInfo s)
	{
		try
		{
			return new JSONObject().put("id", s.id).put("name", s.name).put("type", s.type).put("level", s.level)
					.put("defaultserver", s.defaultServer).put("ip", s.ip).put("countryname", s.countryName).put("country", s.country)
					.put("title", s.groupName).put("count", s.groupType).put("status", s.groupDefaultServer).toString();
		} catch (JSONException e)
		{
			return null;
		}
	}

	/**
	 * Missing numbers read as 0 and missing texts as null; only text that is not a JSON object
	 * gives null.
	 */
	private static ServerInfo readServer(String text)
	{
		if (text == null)
		{
			return null;
		}
		try
		{
			JSONObject o = new JSONObject(text);
			ServerInfo s = new ServerInfo();
			s.id = o.optInt("id");
			s.name = o.optString("name", null);
			s.type = o.optInt("type");
			s.level = o.optInt("level");
			s.defaultServer = o.optInt("defaultserver");
			s.ip = o.optString("ip", null);
			s.countryName = o.optString("countryname", null);
			s.country = o.optInt("country");
			s.groupName = o.optString("title", null);
			s.groupType = o.optInt("count");
			s.groupDefaultServer = o.optInt("status");
			return s;
		} catch (JSONException e)
		{
			return null;
		}
	}
}
