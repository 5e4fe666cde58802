package adobe.jdbc.postgresql.portal.impl.util;

import javax.xml.stream.XMLInputFactory;

/**
 * XML parser factories that read no DTD and resolve no external entity.
 */
public final class XmlFactories
{
	private XmlFactories()
	{
	}

	public static XMLInputFactory inputFactory()
	{
		XMLInputFactory f = XMLInputFactory.newFactory();
		f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return f;
	}
}
