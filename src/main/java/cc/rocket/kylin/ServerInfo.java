package cc.rocket.kylin;

public class ServerInfo {

	public String title;
	public String message;
	public String url;
	
	public int type;
	public int count;
	public int level;
	public int amount;
	
	public int status;
	
	// A server of the server list
	public int id;
	public String name;
	public int defaultServer;
	public String ip;
	public String countryName;
	public int country;
	
	public ServerInfo() {
	
	}
	
	public int getAmount() {
		return amount;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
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
	
	public void setCount(int count) {
		this.count = count;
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
