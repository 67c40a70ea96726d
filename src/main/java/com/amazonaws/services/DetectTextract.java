/*
 * Extracts printed text from an image file through the Amazon Textract document-text call and
 * returns the text of its detected lines joined together. One shared instance comes from
 * shareInstance. initClient must report onInitOk before detectTextract is used, because only that
 * callback path creates the Textract client the extraction reads. Called earlier, the null client
 * throws inside the try and the result is an empty string.
 */
package com.amazonaws.services;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.Callback;
import com.amazonaws.mobile.client.UserStateDetails;
import com.amazonaws.services.textract.AmazonTextractClient;
import com.amazonaws.services.textract.model.Block;
import com.amazonaws.services.textract.model.DetectDocumentTextRequest;
import com.amazonaws.services.textract.model.Document;
import com.amazonaws.util.IOUtils;
import com.example.pdfmaker.PdfApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

public class DetectTextract {
   static DetectTextract _this;
   static Object objLock = new Object();
   /**
    * Set only in initClient's success callback; stays null until AWSMobileClient initialization
    * succeeds.
    */
   AmazonTextractClient mClient;

   public String detectTextract(String path) {
      try {
         // Reads the whole file into memory and sends it as raw document bytes in one synchronous
         // request; any read or service failure is printed and turns into an empty result.
         try (InputStream stream = new FileInputStream(new File(path))) {
            ByteBuffer buffer = ByteBuffer.wrap(IOUtils.toByteArray(stream));
            DetectDocumentTextRequest request = new DetectDocumentTextRequest().withDocument(new Document().withBytes(buffer));
            List<Block> blocks = this.mClient.detectDocumentText(request).getBlocks();
            StringBuffer text = new StringBuffer();
            Iterator<Block> iterator = blocks.iterator();

            // Only LINE blocks are collected; their text is concatenated as-is.
            while(iterator.hasNext()) {
               Block block = iterator.next();
               if (block.getText() != null && "LINE".equals(block.getBlockType())) {
                  text.append(block.getText());
               }
            }

            String result = text.toString();
            return result;
         }
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return "";
   }

   public void initClient(DetectTextract.IOnInitAWSClientCallback callback) {
      // An already built client answers at once, on the caller's thread, without initializing
      // again.
      if (this.mClient != null) {
         callback.onInitOk();
      } else {
         AWSMobileClient.getInstance().initialize(PdfApplication.getContext(), new Callback<UserStateDetails>() {
            public void onError(Exception e) {
               callback.onErr();
            }

            public void onResult(UserStateDetails details) {
               // The client is stored before onInitOk fires so the callback can call
               // detectTextract straight away.
               DetectTextract.this.mClient = new AmazonTextractClient(AWSMobileClient.getInstance());
               callback.onInitOk();
            }
         });
      }
   }

   public static DetectTextract shareInstance() {
      // The lock makes concurrent first calls agree on a single instance.
      synchronized(objLock) {
         if (_this == null) {
            _this = new DetectTextract();
         }

         return _this;
      }
   }

   public interface IOnInitAWSClientCallback {
      void onErr();

      void onInitOk();
   }
}
