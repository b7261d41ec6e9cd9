/*
 * Makes the sample book zip that the backend stand-in serves from books/ (java MakeSampleBook.java
 * FLAG, run in stubs/backend): books/sum1/free-FLAG.zip holding FLAG/zu.l (the marker of a
 * downloaded book), FLAG/p/0.jpg and FLAG/p/1.jpg (placeholder pages) and FLAG/v/0.v and FLAG/v/1.v
 * (short tones, WAV data). Words and sentences for the word screens are not part of it.
 * It also makes books/apk/morebook.apk, the placeholder app the more-books page offers (a zip with
 * one text entry: nothing installs it here).
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class MakeSampleBook {

    public static void main(String[] args) throws Exception {
        String flag = args[0];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream("books/sum1/free-" + flag + ".zip"))) {
            put(zip, flag + "/zu.l", flag.getBytes(StandardCharsets.UTF_8));
            for (int page = 0; page < 2; page++) {
                put(zip, flag + "/p/" + page + ".jpg", page(page));
                put(zip, flag + "/v/" + page + ".v", tone(440 + 220 * page));
            }
        }
        new java.io.File("books/apk").mkdirs();
        try (ZipOutputStream apk = new ZipOutputStream(new FileOutputStream("books/apk/morebook.apk"))) {
            put(apk, "placeholder.txt", "sample app offered by the more-books page".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /** A light page with its number on it. */
    private static byte[] page(int number) throws Exception {
        BufferedImage image = new BufferedImage(192, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(number == 0 ? new Color(0xFFF4D6) : new Color(0xD6ECFF));
        g.fillRect(0, 0, 192, 256);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 64));
        g.drawString(String.valueOf(number + 1), 78, 150);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** 0.2 s of a sine tone, 8 kHz 8-bit mono WAV. */
    private static byte[] tone(int hertz) throws Exception {
        int rate = 8000;
        byte[] samples = new byte[rate / 5];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (128 + Math.sin(2 * Math.PI * hertz * i / rate) * 60);
        }
        AudioFormat format = new AudioFormat(rate, 8, 1, false, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length),
                AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }
}
