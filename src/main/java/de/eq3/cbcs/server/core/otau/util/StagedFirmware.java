package de.eq3.cbcs.server.core.otau.util;

import de.eq3.cbcs.devicemanagement.FirmwareStage;

import io.vertx.core.shareddata.Shareable;

import java.util.EnumMap;
import java.util.Map;

/**
 * The firmware images of one device type per stage (a value of the LocalMap server.core.vertx.firmwareimages).
 */
public class StagedFirmware implements Shareable
{
	private final Map<FirmwareStage, FirmwareImage> images = new EnumMap<>(FirmwareStage.class);

	public synchronized void addImageToStage(FirmwareStage stage, FirmwareImage image)
	{
		images.put(stage, image);
	}

	public synchronized FirmwareImage getImage(FirmwareStage stage)
	{
		return images.get(stage);
	}

	@Override
	public Shareable copy()
	{
		return this;
	}
}
