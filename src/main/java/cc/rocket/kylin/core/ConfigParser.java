/*
 * parseConfig reads the lines once and sorts each one into the options map, the remote list or the
 * customConfig text. convertProfile then builds a VpnProfile from what was collected, so it must
 * run after parseConfig, and it reflects every config parsed by the same instance.
 */
package cc.rocket.kylin.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cc.rocket.kylin.VpnProfile;

/**
 * Reads an OpenVPN-style text config ("directive arg ..." lines, inline blocks such as
 * &lt;ca&gt;...&lt;/ca&gt;) with the app's own directives: bypass, servertype, outerip, obfs,
 * method and customJsonStr. Every "remote host [port]" line becomes a connection; all other lines
 * (socks-proxy, proto, dev, route, the blocks) stay as they are in customConfig.
 */
public class ConfigParser
{
	public static class ConfigParseException extends Exception
	{
		public ConfigParseException(String message)
		{
			super(message);
		}
	}

	/**
	 * The last value wins when an option is repeated.
	 */
	private final Map<String, String> options = new HashMap<String, String>();
	/**
	 * Each remote is kept as its split words, in file order, and is checked only in
	 * convertProfile.
	 */
	private final List<String[]> remotes = new ArrayList<String[]>();
	private final StringBuilder customConfig = new StringBuilder();

	public void parseConfig(Reader reader) throws IOException, ConfigParseException
	{
		BufferedReader in = new BufferedReader(reader);
		String line;
		while ((line = in.readLine()) != null)
		{
			line = line.trim();
			// Lines are trimmed first, so indented comments and blank lines are skipped too.
			if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
			{
				continue;
			}
			if (line.startsWith("<") && line.endsWith(">"))
			{
				// For "<ca>" the closing line is "</ca>". Lines inside the block, comment lines
				// included, are kept untrimmed and unparsed up to that closing line, and reaching
				// the end of input before it is an error.
				String end = "</" + line.substring(1);
				customConfig.append(line).append('\n');
				do
				{
					line = in.readLine();
					if (line == null)
					{
						throw new ConfigParseException("no " + end);
					}
					customConfig.append(line).append('\n');
				} while (!line.trim().equals(end));
				continue;
			}
			String[] words = line.split("\\s+");
			String directive = words[0];
			// The text after the directive, e.g. "obfs tls" stores "tls".
			String rest = line.substring(directive.length()).trim();
			if ("remote".equals(directive))
			{
				remotes.add(words);
			} else if (directive.equals("bypass") || directive.equals("servertype") || directive.equals("outerip") || directive.equals("obfs") || directive.equals("method") || directive.equals("customJsonStr"))
			{
				options.put(directive, rest);
			} else
			{
				// socks-proxy is checked here for a host and a port from 1 to 65535, but it is
				// otherwise kept as written.
				if ("socks-proxy".equals(directive) && (words.length < 3 || !isPort(words[2])))
				{
					throw new ConfigParseException("socks-proxy needs a host and a port: " + line);
				}
				customConfig.append(line).append('\n');
			}
		}
	}

	public VpnProfile convertProfile() throws ConfigParseException
	{
		if (remotes.isEmpty())
		{
			throw new ConfigParseException("no remote");
		}
		VpnProfile profile = new VpnProfile();
		profile.connections = new VpnProfile.Connection[remotes.size()];
		for (int i = 0; i < remotes.size(); i++)
		{
			String[] words = remotes.get(i);
			// A missing port becomes 1194, and a line holding only the word remote fails.
			String port = words.length > 2 ? words[2] : "1194";
			if (words.length < 2 || !isPort(port))
			{
				throw new ConfigParseException("remote needs a host and a valid port");
			}
			profile.connections[i] = new VpnProfile.Connection();
			profile.connections[i].serverName = words[1];
			profile.connections[i].serverPort = Integer.parseInt(port);
		}
		profile.bypassMode = number("bypass");
		profile.type = number("servertype");
		profile.tunnelServer = options.get("outerip");
		profile.tunnelMethod = options.get("method");
		if (options.containsKey("obfs"))
		{
			profile.tunnelObfs = options.get("obfs");
		}
		String json = options.get("customJsonStr");
		if (json != null && !json.isEmpty())
		{
			profile.extraJson = json;
		}
		profile.customConfig = customConfig.toString();
		return profile;
	}

	private int number(String directive) throws ConfigParseException
	{
		String value = options.get(directive);
		try
		{
			// A missing or empty option gives 0, so a config without bypass or servertype leaves
			// both at 0.
			return value == null || value.isEmpty() ? 0 : Integer.parseInt(value);
		} catch (NumberFormatException e)
		{
			throw new ConfigParseException(directive + " is not a number: " + value);
		}
	}

	private static boolean isPort(String value)
	{
		try
		{
			int port = Integer.parseInt(value);
			// Valid ports are 1 to 65535; text and 0 both fail.
			return port > 0 && port < 65536;
		} catch (NumberFormatException e)
		{
			return false;
		}
	}
}
