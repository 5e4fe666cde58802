package adobe.jdbc.postgresql.portal.impl.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

public class EntityNode {

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Set<String> getAttributes() {
		return attributes;
	}

	public void addAttribute(String attribute) {
		this.attributes.add(attribute);
	}

	public EntityNode(String tableName) {
		super();
		this.tableName = tableName;
	}
	
	
	
	public Set<EntityNode> getChildren() {
		return children;
	}

	public void addChild(EntityNode node) {
		this.children.add(node);
	}

	public String getMetaPath() {
		return metaPath;
	}

	public void setMetaPath(String metaPath) {
		this.metaPath = metaPath;
	}



	private String tableName;
    private String metaPath;
	private Set<String> attributes = new HashSet<String>();
	private Set<EntityNode> children = new HashSet<EntityNode>();
	
	@Override
	public String toString() {
		return toJSON().toString();
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		JSONArray cArray = new JSONArray();
		json.put("tableName", tableName);
		json.put("metaPath", metaPath);

		json.put("childEntity", cArray);
		for (EntityNode node: children) {
			cArray.put(node.toJSON());
		}		
		return json;
	}
}
