/*
 * Parses a binary dataset payload that arrives as Base64 text into a JSON string.
 * setXPDataFromBase64 must run first: it decodes the text, drops two leading bytes and inflates
 * the rest into the data field. toJSON then reads that buffer from the front through takeBytes and
 * readLength, which each cut off the bytes they read, so every helper sees only what earlier reads
 * left and the order of calls fixes the layout. After toJSON the buffer is consumed, so a second
 * parse needs another setXPDataFromBase64.
 */
package kr.co.solledor.sasapi.crypt;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.Bytes;
import kr.co.solledor.sasapi.util.Convertor;
import kr.co.solledor.sasapi.util.byteCompress;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class sasXPlatform {
  /**
   * Serves as both buffer and parse cursor: each read shrinks it from the front, and toString
   * encodes whatever remains.
   */
  private byte[] data = null;

  /**
   * Two-byte type codes compared against the tag that readValue takes before each value.
   */
  private static final byte[] nullTag = {0x00, 0x00};
  private static final byte[] intTag = {0x00, 0x03};
  private static final byte[] stringTag = {0x00, 0x15};
  private static final byte[] blobTag = {0x00, 0x28};
  /**
   * Four zero bytes that end the row list in readRows.
   */
  private static final byte[] endMarker = {0x00, 0x00, 0x00, 0x00};


/**
 * XPlatform 연동 모듈에서 전송 받은 Base64 데이터를 파싱할 때 사용한다.
 * {@link #toJSON()} 함수를 사용하기 위해서는 반드시 먼저 호출되어야 한다.  
 * @param textData Base64 Encording 된 데이터
 * @return boolean
 */
  public boolean setXPDataFromBase64(String textData){
      try {
    		  byte[] cutData = Base64.decode(textData);
    		  // first 2 bytes are skipped, the rest is compressed
    		  data = byteCompress.inflater(Arrays.copyOfRange(cutData, 2, cutData.length));
          return true;
      }
      catch(Exception e){
          e.printStackTrace();
          return false;
      }
  }

  
/**
 * setXPDataFromBase64 함수로 지정된 데이터를 파싱하여 JSON 문자열로 리턴한다.
 * @return JSON 문자열, 데이터가 없으면 "", 파싱 오류시 null
 */

  public String toJSON() throws UnsupportedEncodingException{
      // An empty or unset buffer gives "", while a parse error gives null, so callers can tell the
      // two apart.
      if(data == null || data.length == 0) return "";
      String jsonSt = null;
      byte[] headerTag = Bytes.hexStringToBytes("FE01");
      byte[] dataTableTag = Bytes.hexStringToBytes("FE10");

      try{
          JSONObject jsonObj = new JSONObject();
          takeBytes(2); // garbage data
          takeBytes(2); // garbage data
          takeBytes(2); // garbage data
          takeBytes(2); // garbage data
          // The length is peeked as a copy, then consumed by readLength, and that many bytes form
          // the UTF-8 key; two such key/value pairs come before the datasets.
          int cutLen = readLength(Arrays.copyOfRange(data, 0, 2));
          String paramKey = new String(takeBytes(cutLen), "UTF-8");
          String paramValue = readValue();
          jsonObj.put(paramKey, paramValue);
          cutLen = readLength(Arrays.copyOfRange(data, 0, 2));
          paramKey = new String(takeBytes(cutLen), "UTF-8");
          paramValue = readValue();
          jsonObj.put(paramKey, paramValue);

          // Each dataset must open with the header tag, then four skipped bytes, a length-prefixed
          // name and the dataset tag; any other tag makes the whole result null.
          while(data != null && data.length != 0){
              byte[] validTag = takeBytes(2);
              if(!Arrays.equals(validTag, headerTag)){
              	throw new Exception("Error parsing XPlatformData");
              }

              takeBytes(2); // garbage data
              takeBytes(2); // garbage data

              cutLen = readLength(Arrays.copyOfRange(data, 0, 2));
              String currentDT = new String(takeBytes(cutLen), "UTF-8");

              validTag = takeBytes(2);
              if(Arrays.equals(validTag, dataTableTag)){
              	JSONArray columns = readColumns();
                  JSONArray values = readRows(columns.size());

                  JSONObject jsonData = new JSONObject();
                  jsonData.put("Columns", columns);
                  jsonData.put("Values", values);
                  jsonObj.put(currentDT, jsonData);

                  // readRows consumes nothing when there are no columns, so the four-byte footer
                  // is dropped here instead.
                  if(columns.size() == 0){
                      takeBytes(4);
                  }
              }
              else {
                  throw new Exception("Error parsing XPlatformData");
              }
          }
          Logger.log("XPlatformData Parsing End!");
          jsonSt = jsonObj.toJSONString();
      }
      catch(Exception e){
          e.printStackTrace();
          jsonSt = null;
      }
      return jsonSt;
  }

  private JSONArray readColumns(){

      JSONArray columnArray = new JSONArray();
      String columnName = "";
      takeBytes(2); // FindTag
      takeBytes(2); // Garbage data
      takeBytes(2); // DefaultTag
      // Each column is a length-prefixed UTF-8 name followed by six skipped bytes.
      int columnCount = readLength(Arrays.copyOfRange(data, 0, 2));
      int cutLen = 0;
      for(int i = 0; i < columnCount; i++){
          cutLen = readLength(Arrays.copyOfRange(data, 0, 2));
          try {
			columnName = new String(takeBytes(cutLen), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
          takeBytes(6); // Garbage data
          columnArray.add(new String(columnName));
      }
      return columnArray;
  }

  private JSONArray readRows(int columnCount) throws UnsupportedEncodingException{
      JSONArray rowData = new JSONArray();
      // Returns before touching the buffer, which toJSON relies on to drop the footer itself.
      if(columnCount == 0){
          return rowData;
      }

      takeBytes(2); // DefaultTag
      takeBytes(2); // Garbage data

      // The number of values per row is read from the stream, not taken from columnCount.
      int valueCount = readLength(Arrays.copyOfRange(data, 0, 2));
      // At least one row is always read. Rows continue until the next four bytes are zero, and
      // because Arrays.copyOfRange pads with zeros, fewer than four remaining bytes also ends the
      // loop.
      do{
          JSONArray valueRows = new JSONArray();

          for(int i = 0; i < valueCount; i++){
              valueRows.add(readValue());
          }
          rowData.add(valueRows);
      }
      while(!Arrays.equals(Arrays.copyOfRange(data, 0, 4), endMarker));

      takeBytes(4); // FooterTag
      return rowData;
  }

  /**
   * Arrays.copyOfRange zero-pads the result if nTake exceeds the bytes left.
   */
  private byte[] takeBytes(int nTake){
      byte[] retVal = Arrays.copyOfRange(data, 0, nTake);
      data = Convertor.byteArraySlice(data, nTake, data.length);
      return retVal;
  }

  /**
   * Decodes a big-endian length; for example, bytes 0x01 0x2C give 300. Two bytes are read
   * unsigned and four as a signed int, while any other size gives 0 but still advances the buffer
   * by that size.
   */
  private int readLength(byte[] lenByte){
      if(lenByte == null || lenByte.length == 0) return 0;
      int retLen = 0;
      int byteLen = lenByte.length; 

      if(byteLen == 2){
          ByteBuffer wrapped = ByteBuffer.wrap(lenByte);
          retLen = wrapped.getShort() & 0xFFFF;
      }
      else if(byteLen == 4){
          ByteBuffer wrapped = ByteBuffer.wrap(lenByte);
          retLen = wrapped.getInt();
      }

      // The length bytes are consumed here because callers pass only a copy.
      data = Convertor.byteArraySlice(data, byteLen, data.length);
      return retLen;
  }

  /**
   * A null tag gives null, an int tag gives four bytes converted to decimal text, and a string or
   * blob tag gives a length-prefixed UTF-8 string.
   */
  private String readValue() throws UnsupportedEncodingException{
      String value = null;
      byte[] valueType = takeBytes(2);

      if(Arrays.equals(valueType, nullTag)){
          value = null;
      }
      else if(Arrays.equals(valueType, intTag)){
          value = String.valueOf(Convertor.byteToint(takeBytes(4)));
      }
      else if(Arrays.equals(valueType, stringTag) || Arrays.equals(valueType, blobTag)){
          int cutLen = readLength(Arrays.copyOfRange(data, 0, 2));
          value = new String(takeBytes(cutLen), "UTF-8");
      }
      else{
          // After an unrecognized tag, four bytes are skipped and the value that follows is
          // returned in its place.
          takeBytes(4); // garbage data
          value = readValue();
      }
      return value;
  }
  
  @Override
  public String toString() {
    // Encodes only the unread remainder, which after toJSON may be empty.
    return (new String(Base64.encode(this.data)));
  }
}
