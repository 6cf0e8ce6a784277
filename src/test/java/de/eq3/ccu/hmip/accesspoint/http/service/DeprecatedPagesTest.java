/*
 * Builds one HttpAccessPoint and a small data map and checks that the two access point list pages
 * and the new, edit and delete dialogs put the given values into their HTML.
 */
package de.eq3.ccu.hmip.accesspoint.http.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.eq3.ccu.hmip.accesspoint.http.service.internal.HttpAccessPoint;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;

@SuppressWarnings("deprecation")
class DeprecatedPagesTest
{
	@Test
	void pagesRenderTheirTemplatesWithTheDataGiven()
	{
		HttpAccessPoint ap = new HttpAccessPoint("3014F711A0001F5A4993BA86", "eQ3-HmIPW-DRAP-App");
		ap.setType("HmIPW-DRAP");
		ap.setVersion("2.0.14");
		ap.setIp("10.213.0.7");
		List<HttpAccessPoint> list = List.of(ap);

		// Both list pages get the same one-element list, and each must show the access point's id,
		// type and IP address; the page text is the failure message.
		for (String page : List.of(new AccessPointSettingsListPage().accessPointList(list),
			new AddableAccessPointSettingsListPage().accessPointList(list)))
		{
			assertTrue(page.contains("3014F711A0001F5A4993BA86") && page.contains("HmIPW-DRAP") && page.contains("10.213.0.7"), page);
		}

		// One map feeds all three dialogs: the new and delete dialogs show the id, and the edit
		// dialog shows the name.
		HashMap<String, Object> data = new HashMap<>();
		data.put("accessPointId", "3014F711A0001F5A4993BA86");
		data.put("accessPointName", "Cellar");
		assertTrue(new NewAccessPointDialog().toHTML(data).contains("value=\"3014F711A0001F5A4993BA86\""));
		String edit = new EditAccessPointSettingsDialog().toHTML(data);
		assertTrue(edit.contains("value=\"Cellar\"") && edit.contains("EditAccessPointSettingsDialog"), edit);
		assertTrue(new DeleteAccessPointDialog().toHTML(data).contains("Delete access point 3014F711A0001F5A4993BA86"));
	}
}
