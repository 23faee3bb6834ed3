// Stand-in for the social-sharing SDK that ActivityWeb calls by reflection: the shared thing, a key (the page's social URL) and a name.
package com.socialize.entity;

public class Entity
{
	private String m_szKey;
	private String m_szName;

	public static Entity newInstance(String szKey, String szName)
	{
		Entity entity = new Entity();
		entity.m_szKey = szKey;
		entity.m_szName = szName;
		return entity;
	}

	public String getKey()
	{
		return m_szKey;
	}

	public String getName()
	{
		return m_szName;
	}
}
