/*
 * A plain holder, filled one field at a time, for either a server group (name, type, level,
 * amount, default server) or a single server (id, name, address, country). Which fields matter
 * depends on the list the object came from. The fields are public, so both the setters and direct
 * writes change them, and only a few have getters.
 */
package cc.rocket.kylin;

public class ServerInfo {

	public String groupName;
	public String message;
	public String url;
	
	// A server's type (0 free, 1 VIP); in a group, the group id
	public int type;
	public int groupType;
	public int level;
	public int amount;
	
	public int groupDefaultServer;
	
	// A server of the server list
	public int id;
	public String name;
	public int defaultServer;
	public String ip;
	public String countryName;
	public int country;
	
	/**
	 * Until something is set, every int is 0 and every String is null.
	 */
	public ServerInfo() {
	
	}
	
	public int getAmount() {
		return amount;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void setGroupDefaultServer(int groupDefaultServer) {
		this.groupDefaultServer = groupDefaultServer;
	}
	
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	
	public void setMessage(String m) {
		message = m;
	}
	
	public void setAmount(int amount)
	{
		this.amount = amount;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public void setUrl(String str) {
		url = str;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDefaultServer(int defaultServer) {
		this.defaultServer = defaultServer;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}
	
	public void setCountry(int country) {
		this.country = country;
	}
	
	public int getCountry() {
		return country;
	}
}
