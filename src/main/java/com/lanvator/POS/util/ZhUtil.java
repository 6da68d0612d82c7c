/*
 * Static helpers shared by the WebView-based POS screen: page-mirrored logging, toasts, runtime
 * permission checks and requests, and calls into page JavaScript carrying JSON built from a
 * HashMap. They also cover ZXing QR and Code 128 bitmaps, receipt-text line padding, cached
 * decoding of base64 PNG logos, and network and Wi-Fi checks. Helpers that touch the page inject
 * javascript: URLs through ZhWebView.loadUrl, moved onto the UI thread with runOnUiThread. log and
 * msgToast are the reporting path the other files fall back to when they catch an exception.
 */
package com.lanvator.POS.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanvator.POS.ZhWebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZhUtil {
    /**
     * The default set for requestAllPermissions, and the fallback when requestPermissions is given
     * a null list.
     */
    public static String[] allPermissionsList = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };

    /**
     * Prints the stack trace to standard error and forwards only the message; an exception without
     * a message is logged as an empty string.
     */
    public static void log(Exception e, ZhWebView zhWebView ){
        e.printStackTrace();
        log( e.getMessage(), zhWebView );
    }
    public static void log(String texto , ZhWebView zhWebView) {
        // Without a screen nothing is logged, not even to logcat.
        if(zhWebView == null) return;
        try {
            if(texto == null){
                texto = "";
            }
            Log.i("ZhUtil.log", texto);
            if(zhWebView != null && zhWebView.webview != null) {
                String finalTexto = texto;
                zhWebView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Backslashes are escaped first and double quotes second, so the text can
                        // sit inside the double-quoted JavaScript literal below; escaping quotes
                        // first would double the backslashes they add. The literal sequences %0A
                        // and %22 are removed outright.
                        String temp = finalTexto.replace( "\\" , "\\\\" );
                        temp = temp.replaceAll( "\"" , "\\\\\"" );
                        temp = temp.replaceAll( "%0A" , "" );
                        temp = temp.replaceAll( "%22" , "" );
                        // window.log is called only if the page defines it, and each line is
                        // prefixed with the terminal id, so id 7 and text ok give window.log( "7
                        // ok" ).
                        zhWebView.loadUrl("javascript:(window.log)?window.log( \"" +zhWebView.idTerminal + " " + temp + "\" ):null;", false);
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void deleteLog( ZhWebView zhWebView ){
        try{
            // Caminho da pasta onde os arquivos de log serão armazenados
            String diretorioApp = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/Log/";
            File file = new File(diretorioApp);
            if(!file.exists()){file.mkdirs();}
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Steps back two calendar months, so a run on the 15th of a month targets the file
            // named for the 15th two months earlier; only that one day's file is removed per call.
            calendar.add(Calendar.MONTH,-2);
            // Nome do arquivo de log
            String nomeArquivo = new SimpleDateFormat("dd_MM_yyyy").format(calendar.getTime()) + ".txt";
            File fileExt = new File( diretorioApp + "/" + nomeArquivo );
            if(fileExt.exists()) {
                log( "Deletando log " + diretorioApp + "/" + nomeArquivo, zhWebView );
                fileExt.delete();
                log( "Log deletado", zhWebView );
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Encoding errors propagate as WriterException; the result is a square bitmap of
     * qrCodeDimention pixels per side, filled from the matrix one pixel at a time.
     */
    public static Bitmap gerarQrCode(String qrCode, int qrCodeDimention) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix = writer.encode(qrCode, BarcodeFormat.QR_CODE, qrCodeDimention, qrCodeDimention);
        Bitmap bmp = Bitmap.createBitmap( qrCodeDimention, qrCodeDimention, Bitmap.Config.RGB_565);
        for (int x = 0; x < qrCodeDimention; x++) {
            for (int y = 0; y < qrCodeDimention; y++) {
                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }

    /**
     * Unlike gerarQrCode, failures here are swallowed and reported as a null return.
     */
    public static Bitmap gerarBarCode(String texto, int width, int height ) {
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(texto, BarcodeFormat.CODE_128, width, height);
            // The bitmap takes the matrix's own size, which ZXing may make wider than the
            // requested width when the content needs more modules.
            int bitmapWidth = bitMatrix.getWidth();
            int bitmapHeight = bitMatrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            for(int i = 0; i < bitmapWidth; i++) {
                for(int j = 0; j < bitmapHeight; j++) {
                    // Converte o pixel preto do bit matrix para a cor #000 no bitmap
                    bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
                }
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void msgToast(ZhWebView zhWebView, String msg, boolean salvaLog) {
        // Shows a short toast, and logs to the page only when salvaLog is true.
        msgToast(zhWebView, msg, Toast.LENGTH_SHORT, salvaLog);
    }

    public static void msgToast(ZhWebView zhWebView, String msg) {
        if(zhWebView == null) return;
        // This form always logs the text as well as showing it.
        msgToast(zhWebView, msg, Toast.LENGTH_SHORT, true);
    }
    public static void msgToast(ZhWebView zhWebView, String texto, int duracao, boolean salvaLog) {
        if(zhWebView == null) return;
        if(texto == null){
            texto = "";
        }
        String finalTexto = texto;
        // The toast is posted to the main looper and the method returns at once, so it can be
        // called from any thread; the log call below runs before the toast appears.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(zhWebView, finalTexto, duracao).show();
            }
        });
        if(salvaLog) {
            log(texto, zhWebView);
        }
    }

    /**
     * Builds a JSON-like string from HashMap.toString by text substitution, with every value
     * coming out as a string. For example, {a=1, b=2} becomes {"a=1, b=2"} after the braces, then
     * {"a":"1, b":"2"} after =, then {"a":"1"," b":"2"} after the comma, and finally
     * {"a":"1","b":"2"} once the quote-space pair collapses.
     */
    public static String formatReturn(HashMap hashMap){
        return hashMap.toString()
                .replace("{", "{\"")
                .replace("}", "\"}")
                .replaceAll("=", "\":\"")
                .replaceAll(",", "\",\"")
                .replaceAll("\" ", "\"");
    }

    /**
     * Blocks the calling thread; an interrupt ends the wait early and is only printed.
     */
    public static void sleep(int tempo) {
        try {
            Thread.sleep(tempo);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void openSettingsScreen (ZhWebView zhWebView) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI selects this app's own details page in system settings.
        Uri uri = Uri.fromParts("package", zhWebView.getPackageName(), null);
        intent.setData(uri);
        zhWebView.startActivity(intent);
    }

    public static void requestAllPermissions(Context context) {
        // 111 is the request code the activity's permission callback receives for this batch.
        requestPermissions(context, allPermissionsList, 111);
    }

    public static void requestPermissions(Context context, String[] permissionList , int permissionCode) {
        // Runtime permissions exist from Android 6.0 (M); below that, this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionListNotGranted = new ArrayList<String>();
            for (String permission : (permissionList != null ? permissionList : allPermissionsList)) {
                int response = context.checkSelfPermission(permission);
                if (!(response == PackageManager.PERMISSION_GRANTED)) {
                    permissionListNotGranted.add(permission);
                }
            }
            // Only permissions not yet granted are requested, and no dialog appears when all are
            // granted; context must be an Activity or the cast fails.
            if (!permissionListNotGranted.isEmpty()) {
                ((Activity) context).requestPermissions(
                        permissionListNotGranted.toArray(new String[0]),
                        permissionCode
                );
            }
        }
    }

    public static boolean hasPermission( Context context , String[] permissionList , int permissionCode ) {
        // Returns true on versions before M; otherwise it returns true only when every listed
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionListNotGranted = new ArrayList<String>();
            for (String permission : permissionList) {
                int response = context.checkSelfPermission(permission);
                if (!(response == PackageManager.PERMISSION_GRANTED)) {
                    permissionListNotGranted.add(permission);
                }
            }
            if (!permissionListNotGranted.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public static void sendErrorIntegrationResponse(ZhWebView zhWebView, String msg){
        log( msg, zhWebView);
        HashMap returnObject = new HashMap();
        // statusCode "2" marks the error reply that returnIntegration hands to the page.
        returnObject.put("statusCode", "2");
        returnObject.put("message", msg);
        returnIntegration(zhWebView, returnObject);
    }

    public static void returnIntegration(ZhWebView zhWebView, HashMap obj ){
        // The map becomes a JSONObject inlined as an object literal in the injected call, so
        // window.returnIntegration receives an object rather than a string.
        final JSONObject returnObject = new JSONObject( obj );

        zhWebView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log( "javascript:window.returnIntegration( " + returnObject + " );", zhWebView);
                zhWebView.loadUrl( "javascript:window.returnIntegration( " + returnObject + " );" , false );
            }
        });
    }

    public static void returnPrintResult(ZhWebView zhWebView, HashMap response) {
        // Follows the same pattern as returnIntegration but targets window.returnPrintResult.
        final JSONObject returnObject = new JSONObject(response);

        zhWebView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                log("javascript:window.returnPrintResult(" + returnObject + " );", zhWebView);
                zhWebView.loadUrl("javascript:window.returnPrintResult(" + returnObject + " );");
            }
        });
    }

    public static String trocaQuebradeLinha(String texto , int tamanhoLinha ){
        // Removes the first occurrence of the sequence space, newline, space, carriage return,
        // space.
        texto = texto.replaceFirst(" \n \r " ,"");
        String temp = "";
        String linha = "";
        // Pads each newline-ended line with spaces to a multiple of tamanhoLinha, so fixed-width
        // output breaks where the text did. The newlines themselves are dropped, and a final line
        // without one is appended unpadded. With width 10, "abc\n" yields abc plus 7 spaces, and a
        // 12-character line is padded to 20.
        for(int i=0;i<texto.length();i++){
            char caractere = texto.charAt(i);
            if(caractere == '\r'){
                // retorno de carro é ignorado
                continue;
            }
            if((caractere == '\n')){
                // A line of only whitespace becomes a full row of spaces.
                if( linha.equals(" ") || linha.trim().equals("") ){
                    linha = "";
                }
                while(linha.length() < tamanhoLinha ){
                    linha = linha + " ";
                }
                if(linha.length() > tamanhoLinha ){
                    while( linha.length() % tamanhoLinha > 0 ){ //corrigindo linha maior que a linha padrão
                        linha = linha + " ";
                    }
                }else{
                    // A line exactly tamanhoLinha long whose last two characters are not both
                    // blank gets two spaces inserted before its last three characters and is
                    // padded to the next multiple. With width 10, ABCDEFGHIJ becomes ABCDEFG, two
                    // spaces, HIJ and 8 more spaces, 20 characters in all.
                    if( linha.length() == tamanhoLinha && !linha.substring( tamanhoLinha-2 ,linha.length()).trim().equals("")     ){
                        linha =  linha.substring(0, tamanhoLinha-3 )  + "  " + linha.substring( tamanhoLinha-3 ,linha.length() );
                        while( linha.length() % tamanhoLinha > 0 ){
                            linha = linha + " ";
                        }
                    }
                }
                temp += linha;
                linha = "";
            }else{
                linha += caractere;
            }
        }
        temp += linha;

        return temp;
    }

    public static String checkWifiFrequency( ZhWebView zhWebView ) {
        String frequencia = "0";
        WifiManager wifiManager = (WifiManager)zhWebView.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if( wifiManager != null ){
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if( wifiInfo != null ) {
                // getFrequency reports MHz, so 2412 becomes 2.412 GHz and 5180 becomes 5.18 GHz. A
                // value of 0 or below, a missing manager or connection info, or a version before
                // Lollipop all leave the result "0".
                int frequenciaWifi = wifiInfo.getFrequency();
                if( frequenciaWifi > 0 ){
                    double freqGHz = frequenciaWifi / 1000.0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // This toast is not logged to the page.
                        msgToast(zhWebView, "Frequência da rede Wi-Fi: " + freqGHz + " GHz", false);
                        frequencia = String.valueOf(freqGHz);
                    }
                }
            }
        }
        return frequencia;
    }

    public static Bitmap dataURIToBitmap(ZhWebView zhWebView, String dataURI ) {
        String data = dataURI.replace("data:image/png;base64,", "");
        // The cache key is the full base64 payload plus .jpeg, so an image already in
        // zhWebView.logos is reused rather than decoded again.
        String fileName = data+".jpeg";
        Bitmap bitmap = null;
        if( zhWebView.logos.size() > 0 ){
            for (Map.Entry<String, Bitmap> logo : zhWebView.logos.entrySet() ) {
                if( logo.getKey().equals(fileName) ){
                    bitmap = logo.getValue();
                }
            }
        }
        if( bitmap == null ) {
            byte[] decodedBytes = Base64.decode(data.replace("data:image/png;base64,", ""), 0);
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            // Images larger than 150 pixels on either side are scaled to exactly 150 by 150,
            // without keeping the aspect ratio.
            if (bitmap.getHeight() > 150 || bitmap.getWidth() > 150) {
                bitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, false);
            }
            zhWebView.logos.put(fileName, bitmap);
        }
        return bitmap;
    }

    public static boolean verficaInternet( ZhWebView zhWebView ){
        boolean temInternet = true;
        ConnectivityManager cm = (ConnectivityManager) zhWebView.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as available.
        temInternet = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if(!temInternet){
            msgToast(zhWebView, "Sem conexão com a internet" );
        }else{
            // When a network is present, the Wi-Fi frequency is also shown as a toast.
            checkWifiFrequency(zhWebView);
        }
        return  temInternet;
    }
}
