/*
 * Parses the text of an invoice QR code into fields and can then ask the detail service for the
 * same invoice. The constructor splits the text on ':'; it reads the first segment at fixed
 * offsets and takes item count, base, checksum, encoding, remark and item lists from later
 * segments. Any exception during parsing sets invNum to null, which callers can test. fetchDetails
 * posts the parsed fields from a new thread and reports back through QueryCallback, so it needs a
 * successful parse first.
 */
package valneria.einv;

import android.util.Log;

import com.lib.valneria.AppUtils;

import valneria.lib.Prefs;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Invoice {
    /**
     * Static, so shared by all instances; reset to 0 on each non-empty parse.
     */
    static int status=0;
	public String  barcode=null;
	public String  invNum=null;
	public String  invDate=null;
	public String  invTerm=null;
	public String  randomNumber=null;
	public String  salesAmount=null;
	public String  totalAmount=null;
	public String  sellerId=null;
    public String  buyerId=null;
    public String  invoiceType=null;
    public String totalItems=null;
    public String itemsBase=null;
    public String checkSum=null;
    public String encoding=null;
    
    public String remark=null;
    
    public String itemListA=null;
    public String itemListB=null;
    
	public Invoice(String qrcode){
        try{
        	if(!Prefs.isEmpty(qrcode)){
	    		status=0;
	    		barcode=qrcode;
	    		String[] barcodeArray=this.barcode.split(":");
	    		
	    		if(barcodeArray!=null && barcodeArray.length>0){
	    			String firstSegment=barcodeArray[0];
	    			
	    			// A first segment of another length is only logged; the fixed offsets are read
	    			// anyway.
	    			if(firstSegment.length()!=77){
	    				Log.e("VALNERIA",Integer.toString(firstSegment.length()));
	    			}
	    			
					String mBarcode = qrcode.trim();
					
					String mBarcode2=mBarcode.substring(0, 10);

					char[] chars = mBarcode2.toCharArray();
					Log.e("QRCODE",Integer.toString(chars[0]));
					// strip a leading byte order mark
					if (chars[0] == 65279) {
						mBarcode =mBarcode.substring(1, mBarcode.length() - 1);
					}
					
					// Characters 0-9 give the invoice number and 10-16 the date as three-digit
					// year, month and day.
					invNum=mBarcode.substring(0,10);
					invDate=mBarcode.substring(10,17);

					//generate term
					 String rocYear=mBarcode.substring(10, 13);
					 String monthText=mBarcode.substring(13, 15);
					 
			            // An odd month is raised to the even month that closes its two-month term:
			            // month 03 gives term month 04, and 04 stays 04.
			            int termMonth = Integer.parseInt(monthText);
			            if((termMonth % 2) == 1){
			            	termMonth=termMonth+1;
			            }
			            
			            invTerm=rocYear+AppUtils.padTwoDigits(termMonth);
			            
	        	    // Replaces the raw date from above with its Gregorian year/MM/dd form.
	        	    setDateFromRoc(mBarcode.substring(10,17));
	        	    
					randomNumber=mBarcode.substring(17,21);
					// Both amounts are eight hex digits; "0000003C" becomes "60".
					salesAmount=hexToDecimal(mBarcode.substring(21,29));
					totalAmount=hexToDecimal(mBarcode.substring(29,37));
					buyerId=mBarcode.substring(37,45);
					sellerId=mBarcode.substring(45,53);
					
					// Once a second segment exists, indexes 2 to 4 must exist too, or the lookup
					// throws and invNum ends up null.
					if(barcodeArray.length>1){
						totalItems=barcodeArray[1];//Total of items
						itemsBase=barcodeArray[2];//Base of items
						checkSum=barcodeArray[3]; //CheckSum
						String encodingFlag=barcodeArray[4];
						
						// Flags 0, 1 and 2 name an encoding; any other flag leaves encoding null,
						// and a remark segment then makes the Big5 test throw.
						if(encodingFlag.equalsIgnoreCase("0")){
							encoding="Big5";
						}
						if(encodingFlag.equalsIgnoreCase("1")){
							encoding="UTF-8";
						}	
						if(encodingFlag.equalsIgnoreCase("2")){
							encoding="Base64";
						}
						
						remark="";
						
						if(barcodeArray.length>5){
							remark=barcodeArray[5];
							if(encoding.equalsIgnoreCase("Big5")){
								remark=decodeBig5(remark);
							}
						}
						
						itemListA="";
						itemListB="";
						
						if(barcodeArray.length>6){
							itemListA=barcodeArray[6];
							itemListB=barcodeArray.length>7 ? barcodeArray[7] : "";
						}	
					}else{
						remark="";
						itemListA="";
						itemListB="";
					}
					
				
	    		}
        	}
        	
    	}catch(Exception e){
    		invNum=null; //failed
    	}
	}
	
    /**
     * Builds the value digit by digit from the most significant end: "3C" gives 0*16+3=3, then
     * 3*16+12=60.
     */
    public String hexToDecimal(String hex) {
		 String digits = "0123456789ABCDEF";
		 String input=hex.toUpperCase();
		 int val = 0;
		 for (int i = 0; i < input.length(); i++) {
		  char ch=input.charAt(i);
		  int d = digits.indexOf(ch);
		  val = 16*val + d;
		 }
		  
		 return Integer.toString(val);
    }
    
    public interface QueryCallback {
        void onResult(boolean status, JSONObject jsonObject);
    }

	/**
	 * The callback runs on the new thread, not the caller's. It gets true with the reply whenever
	 * the reply parses and has a code, even a code other than 200. It gets false with null when
	 * parsing fails, which includes the "0,..." text or empty string that postForm returns on
	 * failure.
	 */
	public void fetchDetails(QueryCallback callback){
		final QueryCallback mCallback=callback;
		final Invoice invoice=this;
		Thread thread = new Thread() {
			@Override
			public void run() {
				HashMap<String, String> postData = new HashMap<>();
				postData.put("version", "0.2");
				postData.put("type", "Barcode");
				postData.put("invNum", invoice.invNum);
				postData.put("action", "qryInvDetail");
				postData.put("generation", "V2");
				postData.put("invDate", invoice.invDate);
				postData.put("encrypt", invoice.randomNumber);
				postData.put("sellerID", invoice.sellerId);
				postData.put("UUID", "7BBB3D05-5829-4751-9237-74FE8AF369FF");
				postData.put("randomNumber", invoice.randomNumber);
				postData.put("appID", "YOUR_EINVOICE_APP_ID");
				postData.put("invTerm", invoice.invTerm);

				String httpResult = EinvoiceHttp.postForm(
						"https://www.einvoice.nat.gov.tw/PB2CAPIVAN/invapp/InvApp", postData);

				try {
					JSONObject evInvoice = new JSONObject(httpResult);

					if (evInvoice.getString("code").
							equalsIgnoreCase("200")) {

						StringBuffer sb = new StringBuffer();
						JSONArray childJSONArray = evInvoice
								.getJSONArray("details");

						for (int i = 0; i < childJSONArray.length(); i++) {
							JSONObject childJSONObject = childJSONArray
									.getJSONObject(i);
							String description = childJSONObject
									.getString("description");
							String quantity = childJSONObject.getString("quantity");
							String amount = childJSONObject.getString("amount");
							String item = String.format("%sx%s=%s,\n",description,quantity,amount);
							sb.append(item);
						}

					}

					mCallback.onResult(true,evInvoice);

				} catch (Exception e) {
					e.printStackTrace();
					mCallback.onResult(false, null);
				}
			}
		};
		thread.start();
	}
    
    
    /**
     * Takes the string's UTF-8 bytes and reads them as Big5; on an exception it returns "".
     */
    public String decodeBig5(String original){
    	String decodeStr="";
		try {
			decodeStr= new String(original.getBytes("UTF-8"), "big5");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return decodeStr;
    }
    
    /**
     * Adds 1911 to the three-digit year and keeps month and day as given: a year field of 100
     * gives 2011.
     */
    public void setDateFromRoc(String rocDateString){
     	int diff=1911;
     	int gregorianYear=Integer.valueOf(rocDateString.substring(0, 3))+diff;
     	String month=rocDateString.substring(3, 5);
     	String date=rocDateString.substring(5, 7);
     	
     	invDate=String.format("%d/%s/%s", gregorianYear,month,date);
     }
}
