/*
 * Stands in for the image files of the app's servers (message and channel pictures): encodes a
 * solid-colour PNG of a given size for Backend's /img/ answers.
 */
package com.daltator.wififree.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Builds an 8-bit truecolour PNG: rows of a zero filter byte plus three colour bytes per pixel,
 * deflated into one IDAT between IHDR and IEND.
 */
final class SolidPng {

	private SolidPng() {
	}

	static byte[] encode(int width, int height, int rgb) throws IOException {
		byte[] raw = new byte[(width * 3 + 1) * height];
		for (int y = 0; y < height; y++) {
			int row = y * (width * 3 + 1);
			for (int x = 0; x < width; x++) {
				raw[row + 1 + x * 3] = (byte) (rgb >> 16);
				raw[row + 2 + x * 3] = (byte) (rgb >> 8);
				raw[row + 3 + x * 3] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			z.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(data, "IHDR", ihdr.toByteArray());
		chunk(data, "IDAT", z.toByteArray());
		chunk(data, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		out.writeInt(body.length);
		byte[] t = type.getBytes("US-ASCII");
		out.write(t);
		out.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		out.writeInt((int) crc.getValue());
	}
}
