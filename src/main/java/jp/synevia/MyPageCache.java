/*
 * Saves a snapshot of a view and the time it was taken to app-private storage, and reads both
 * back. saveCache captures the view's drawing cache as a bitmap. It writes the bitmap as a
 * quality-100 JPEG to mypage_cache.jpg and a "yyyy/MM/dd kk:mm 現在" timestamp to cache_date.txt.
 * loadCache and loadCacheDate read these same two files, and each returns null when nothing is
 * stored.
 */
package jp.synevia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MyPageCache {
	/**
	 * キャッシュ状態作成
	 * @param context
	 * @param webView 
	 */
	public void saveCache(Context context, View webView) {
		Bitmap bmp = getViewBitmap(webView);

		Calendar c = Calendar.getInstance();
        String date = (String) DateFormat.format("yyyy/MM/dd kk:mm 現在", c);

        FileOutputStream fos = null;

        try {
            // Opening in private mode truncates any earlier snapshot, so if the view yields no
            // bitmap the file is left empty and loadCache later returns null.
            fos = context.openFileOutput("mypage_cache.jpg", Context.MODE_PRIVATE);

        	// The date file is written before the bitmap and regardless of whether a bitmap was
        	// captured.
        	FileOutputStream dateFos = context.openFileOutput("cache_date.txt", Context.MODE_PRIVATE);
        	PrintWriter dateWriter = new PrintWriter(new OutputStreamWriter(dateFos, "UTF-8"));
        	dateWriter.append(date);
        	dateWriter.close();
        	
            if (bmp != null) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

    private Bitmap getViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        Bitmap bmp = v.getDrawingCache();
        if (bmp == null) {
            return null;
        }
        // The bitmap is taken before the drawing cache is disabled, so the returned bitmap does
        // not rely on the view's cache.
        Bitmap bmpCopy = Bitmap.createBitmap(bmp); //キャッシュのコピー
        v.setDrawingCacheEnabled(false); //キャッシュの無効化
        return bmpCopy;
    }

    public Bitmap loadCache(Context context) {
        Bitmap cache = null;

        // Try-with-resources closes the stream; a missing file only prints a stack trace and
        // leaves the result null.
        try (FileInputStream fis = context.openFileInput("mypage_cache.jpg")) {
            cache = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cache;
    }

    public String loadCacheDate(Context context) {
    	List<String> input = new ArrayList<String>();

    	try (FileInputStream fis = context.openFileInput("cache_date.txt");
        		BufferedReader dateReader = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
        	// Reads every line, but only the first is returned; an empty or missing file returns
        	// null.
        	for (String readStr = dateReader.readLine(); readStr != null; readStr = dateReader.readLine()) {
        		input.add(readStr);
        	}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (input.size() != 0) {
			return input.get(0);
		} else {
			return null;
		}
    }
}
