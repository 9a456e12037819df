/*
 * Stand-in for zxingscanner 2.x (com.mylhyl.zxing.scanner, not served here): the listener told of
 * a decoded code.
 */
package com.mylhyl.zxing.scanner;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Called on the main thread when the scanner has decoded a code.
 */
public interface OnScannerCompletionListener {

    /**
     * @param rawResult    the decoded code
     * @param parsedResult its text parsed by zxing's ResultParser
     * @param barcode      a grey picture of the frame it was found in
     */
    void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode);
}
