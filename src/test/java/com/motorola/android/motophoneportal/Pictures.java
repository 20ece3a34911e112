package com.motorola.android.motophoneportal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Test pictures made with the JDK: plain JPEGs, and JPEGs that carry an EXIF thumbnail in an
 * APP1 segment assembled here.
 */
public class Pictures {

    /** A w x h JPEG, left half red and right half blue. */
    public static byte[] jpeg(int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, w / 2, h);
        g.setColor(Color.BLUE);
        g.fillRect(w / 2, 0, w - w / 2, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /**
     * The JPEG with an EXIF APP1 after its SOI: a TIFF header in the given byte order, an empty
     * IFD0, and an IFD1 whose JPEGInterchangeFormat (0x201) and its length (0x202) point at the
     * thumbnail, which ends the segment.
     */
    public static byte[] withExifThumbnail(byte[] jpeg, byte[] thumb, ByteOrder order) {
        int tiff = 8 + 6 + 2 + 2 * 12 + 4; // header, IFD0, IFD1 with two entries
        ByteBuffer b = ByteBuffer.allocate(jpeg.length + 10 + tiff + thumb.length);
        b.put(jpeg, 0, 2);
        b.putShort((short) 0xFFE1).putShort((short) (8 + tiff + thumb.length));
        b.put("Exif".getBytes()).putShort((short) 0);
        b.order(order).put((order == ByteOrder.BIG_ENDIAN ? "MM" : "II").getBytes());
        b.putShort((short) 0x2A).putInt(8);
        b.putShort((short) 0).putInt(14);
        b.putShort((short) 2);
        b.putShort((short) 0x201).putShort((short) 4).putInt(1).putInt(tiff);
        b.putShort((short) 0x202).putShort((short) 4).putInt(1).putInt(thumb.length);
        b.putInt(0);
        b.put(thumb);
        b.put(jpeg, 2, jpeg.length - 2);
        return b.array();
    }

    /** The JPEG with an APP1 segment that holds no EXIF data. */
    public static byte[] withOtherApp1(byte[] jpeg) {
        byte[] xmp = "http://ns.adobe.com/xap/1.0/\0<x/>".getBytes();
        ByteBuffer b = ByteBuffer.allocate(jpeg.length + 4 + xmp.length);
        b.put(jpeg, 0, 2).putShort((short) 0xFFE1).putShort((short) (2 + xmp.length)).put(xmp);
        b.put(jpeg, 2, jpeg.length - 2);
        return b.array();
    }

    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Width and height of the picture in the bytes. */
    public static int[] size(byte[] data) throws IOException {
        BufferedImage img = ImageIO.read(new java.io.ByteArrayInputStream(data));
        return new int[] {img.getWidth(), img.getHeight()};
    }

    /** An empty folder: the given one, with whatever an earlier run left there deleted. */
    public static File fresh(File dir) throws IOException {
        if (dir.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(dir.toPath())) {
                all.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        dir.mkdirs();
        return dir;
    }
}
