/*
 * Tests ZhUtil's static helpers. They cover padding of text lines to a fixed width and drawing QR
 * and CODE_128 codes, compared pixel by pixel with ZXing's own matrix. They also cover decoding
 * data-URI logos with scaling and caching, and the JSON that ZhUtil sends to the page through
 * window.returnIntegration and window.returnPrintResult.
 */
package com.lanvator.POS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.lanvator.POS.util.ZhUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class ZhUtilTest extends Host {

    @Test
    public void lineBreaksArePaddedToTheLineWidth() {
        // At width 10, "AB" gets eight spaces, the line holding one space becomes ten spaces, and
        // the 12-character line fills out to 20; the \r before \n leaves no mark.
        assertEquals("AB        " + "          " + "ABCDEFGHIJKL        " + "ABCDEFG  HIJ        ",
                ZhUtil.trocaQuebradeLinha("AB\r\n \nABCDEFGHIJKL\nABCDEFGHIJ\n", 10));
        // A last line with no newline is not padded: "CD" ends the result with nothing after it.
        assertEquals("AB        CD", ZhUtil.trocaQuebradeLinha("AB\nCD", 10));
    }

    @Test
    public void codesAreDrawnFromTheirEncodedMatrix() throws Exception {
        // The bitmap must match ZXing's matrix for the same content and size, 60×60 for the QR and
        // 200×40 for CODE_128.
        assertDrawn(ZhUtil.gerarQrCode("https://localhost/venda/1", 60),
                new MultiFormatWriter().encode("https://localhost/venda/1", BarcodeFormat.QR_CODE, 60, 60));
        assertDrawn(ZhUtil.gerarBarCode("7891234567895", 200, 40),
                new MultiFormatWriter().encode("7891234567895", BarcodeFormat.CODE_128, 200, 40));
    }

    @Test
    public void largeLogoIsScaledTo150AndEachLogoCachedApart() throws Exception {
        String uri = pngDataUri(300, 200);
        Bitmap logo = ZhUtil.dataURIToBitmap(start(), uri);
        // A 300×200 logo comes back 150×150, so both sides are set to 150 rather than the aspect
        // ratio being kept.
        assertEquals(150, logo.getWidth());
        assertEquals(150, logo.getHeight());
        // The same URI returns the same Bitmap instance from the cache.
        assertSame(logo, ZhUtil.dataURIToBitmap(app, uri));
        // A 40×30 logo keeps its width, so the cache is keyed per logo and small images are not
        // enlarged.
        assertEquals(40, ZhUtil.dataURIToBitmap(app, pngDataUri(40, 30)).getWidth());
    }

    /**
     * Builds a black image of the given size as a base64 PNG data URI with java.awt's ImageIO,
     * independent of the Android code under test.
     */
    private static String pngDataUri(int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    @Test
    public void integrationAndPrintResultsReachThePage() throws Exception {
        HashMap<String, String> result = new HashMap<>();
        result.put("statusCode", "0");
        result.put("message", "Impresso");
        assertEquals("Impresso", new JSONObject(ZhUtil.formatReturn(result)).getString("message"));

        ZhUtil.returnIntegration(start(), result);
        // Spacing is part of the contract: returnIntegration has a space after "(" and before ")",
        // while returnPrintResult has one only before ")".
        assertEquals("javascript:window.returnIntegration( " + new JSONObject(result) + " );", lastLoad());
        ZhUtil.returnPrintResult(app, result);
        assertEquals("javascript:window.returnPrintResult(" + new JSONObject(result) + " );", lastLoad());
        ZhUtil.sendErrorIntegrationResponse(app, "Falha");
        // Strips the integration wrapper to parse the payload; an error response carries
        // statusCode "2" and the given message.
        JSONObject error = new JSONObject(lastLoad().replace("javascript:window.returnIntegration( ", "").replace(" );", ""));
        assertEquals("2", error.getString("statusCode"));
        assertEquals("Falha", error.getString("message"));
    }

    /**
     * Sizes must equal the matrix, and each pixel must be black where the module is set and white
     * elsewhere.
     */
    private static void assertDrawn(Bitmap bitmap, BitMatrix matrix) {
        assertEquals(matrix.getWidth(), bitmap.getWidth());
        assertEquals(matrix.getHeight(), bitmap.getHeight());
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                assertEquals(matrix.get(x, y) ? Color.BLACK : Color.WHITE, bitmap.getPixel(x, y));
            }
        }
    }
}
