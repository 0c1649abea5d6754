/*
 * Keeps a table of selectable fonts and applies the chosen one to text views, buttons and edit
 * boxes, with all state held in static fields. Four parallel arrays give each font a Chinese name,
 * an English name, a path and a source type, and fontList caches a Typeface for each slot.
 * prepareExtraFont rebuilds those arrays by appending .otf/.ttf files from an extra directory to
 * the built-in list, and it resizes the cache. init runs it and then resetFontIndex, which picks
 * the current index from stored settings and defaults. The setFont overloads create a slot's
 * Typeface through createFont on first use, and getNextFont cycles the choice and stores it.
 */
package com.calretro.busquerysystemwdc;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calretro.busquerysystemwdc.recentinfo.RecentFilterNearStopHint;
import com.calretro.busquerysystemwdc.recentinfo.RecentFontSize;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FontFace {
	/**
	 * Built-in font tables, parallel by index. prepareExtraFont copies them into the live tables
	 * and never changes them.
	 */
	public static String [] fontName0={"預設","Sansation一般","Colabrate細體","Alegreya一般","Caviar一般","NegaraserifHairline","BadComic","RomanSerif一般","Aller一般"};
	public static String [] fontNameEn0={"Defafult","Sansation Regular","Colabrate Thin","Alegreya Regular","Caviar","NegaraserifHairline","BadComic","RomanSerif","Aller"};
	public static String [] textViewFont0={"default","fonts/Sansation-Regular.ttf","fonts/ColabThi.otf","fonts/Alegreya-Regular.otf","fonts/CaviarDreams.ttf","fonts/NegaraserifHairlineitalic-nRgjJ.otf","fonts/BadComic-VGD90.ttf","fonts/RomanSerif.ttf","fonts/Aller_Rg.ttf"};
	public static int [] textViewFontType0={0,0,0,0,0,0,0,0,0};//0:從assets取得 1:從外部路徑取得
	
	/**
	 * Live tables, replaced as a group by prepareExtraFont. Every lookup by fontIndex reads these,
	 * so all four must keep the same length.
	 */
	public static String [] fontName={"預設","Sansation一般","Colabrate細體","Alegreya一般","Caviar一般","NegaraserifHairline","BadComic","RomanSerif一般","Aller一般"};
	public static String [] fontNameEn={"Defafult","Sansation Regular","Colabrate Thin","Alegreya Regular","Caviar","NegaraserifHairline","BadComic","RomanSerif","Aller"};
	public static String [] textViewFont={"default","fonts/Sansation-Regular.ttf","fonts/ColabThi.otf","fonts/Alegreya-Regular.otf","fonts/CaviarDreams.ttf","fonts/NegaraserifHairlineitalic-nRgjJ.otf","fonts/BadComic-VGD90.ttf","fonts/RomanSerif.ttf","fonts/Aller_Rg.ttf"};
	public static int [] textViewFontType={0,0,0,0,0,0,0,0,0};//0:從assets取得 1:從外部路徑取得
	
	
	public static Typeface systemDefaultFont=null;
	/**
	 * Set by init. createFont reads assets through this context, not through the context that
	 * setFont callers pass in.
	 */
	public static Context mContext;
	public static boolean bFirstTime=true;
	/**
	 * Current selection, an index into the live tables and into fontList.
	 */
	public static int fontIndex=0;
	/**
	 * Typeface cache parallel to textViewFont. Slot 0 is preset to Typeface.DEFAULT and the other
	 * slots stay null until first use. While this is null, every setFont overload does nothing.
	 */
	public static Typeface [] fontList=null;
	
	public static Typeface fontAller=null;
	public static int EstimateTimeFontIndex=4;
	
	/**
	 * -1 means unset. resetFontIndex uses it only as its last fallback, and only when it is in
	 * range.
	 */
	public static int defaultFontIndex=-1;
	
	public static String defaultFontName=null;
	
	public static String extraFontDir="fontextra";
	
	/**
	 * A non-numeric string throws inside parseInt and is caught, so neither the index nor the
	 * reset changes. For example, "3" sets index 3 and then re-resolves the selection.
	 */
	public static void setDefaultFontFaceIndex(String str){
		try{
			defaultFontIndex=Integer.parseInt(str);
			resetFontIndex();
		} catch(Exception e){
			
		}
	}
	public static void setDefaultFontName(String str){
		try{
			defaultFontName=str;
			resetFontIndex();
		} catch(Exception e){
			
		}
	}
	
	public static void prepareExtraFont(){
		try{
			String os=Config.rootPath+"/"+extraFontDir;
			File f = new File(os);
			// If the directory does not exist, listFiles returns null and file.length throws. The
			// catch then leaves the live tables as they were, and the cache below is still
			// rebuilt.
			File file[] = f.listFiles();
			String fn;
			ArrayList<String> fileList=new ArrayList<String>();
			ArrayList<String> nameList=new ArrayList<String>();
			for (int i=0; i < file.length; i++){
				fn=file[i].getName();
				// Matches with contains, not endsWith, so a name such as "a.ttf.bak" also passes.
				if(fn.contains(".otf")||fn.contains(".ttf")){
					fileList.add(fn);
				}
			}
			// Sorts case-sensitively with String.compareTo, so extra fonts appear in a fixed order
			// after the built-in ones.
			Collections.sort(fileList, new Comparator<String>() {
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
			});
			String [] fns;
			for(int i=0;i<fileList.size();i++){
				fn=fileList.get(i);
				// Stores the full path because createFont loads source-type-1 entries with
				// createFromFile.
				fileList.set(i, os+"/"+fn);
				// The extension is dropped only when the name has exactly one dot. "Foo.ttf" gives
				// "Foo", while "My.Font.otf" splits into three parts and keeps its whole name.
				fns=fn.split("\\.");
				if(fns.length==2){
					nameList.add(fns[0]);
				} else{
					nameList.add(fn);
				}
			}
			if(fileList.size()>0){
				// With the 9 built-in fonts and 2 extra files, size is 11, and the extra fonts
				// land at indexes 9 and 10 with type 1.
				int size=textViewFont0.length+fileList.size();
				int index;
				String [] t1=new String[size];
				int [] t2=new int[size];
				String [] t3=new String[size];
				String [] t4=new String[size];
				index=0;
				for(int i=0;i<textViewFont0.length;i++){
					t1[index]=textViewFont0[i];
					t2[index]=textViewFontType0[i];
					t3[index]=fontName0[i];
					t4[index]=fontNameEn0[i];
					index++;
				}
				for(int i=0;i<fileList.size();i++){
					//add extra font
					t1[index]=fileList.get(i);
					t2[index]=1;
					t3[index]=nameList.get(i);
					// Extra fonts use their file name as both the Chinese and the English label.
					t4[index]=nameList.get(i);
					index++;
				}
				textViewFont=t1;
				textViewFontType=t2;
				fontName=t3;
				fontNameEn=t4;
			} else{
				// With no extra fonts, the live tables point back at the built-in arrays
				// themselves.
				textViewFont=textViewFont0;
				textViewFontType=textViewFontType0;
				fontName=fontName0;
				fontNameEn=fontNameEn0;
			}
		}catch(Exception e){
			
		}
		try{
			// Rebuilt on every call, so Typefaces created earlier are discarded and the cache
			// again matches the current table length.
			fontList=new Typeface[textViewFont.length];
			for(int i=0;i<fontList.length;i++){
				if(i==0)
					fontList[i]=Typeface.DEFAULT;
				else
					fontList[i]=null;
			}
		} catch(Exception e){
			
		}
	}
	
	/**
	 * Runs prepareExtraFont first so that resetFontIndex range-checks against the final table
	 * length. Nothing here catches exceptions, so a failing Aller asset load or a null lan
	 * propagates to the caller.
	 */
	public static void init(Context context,String lan){
		prepareExtraFont();
		fontAller=Typeface.createFromAsset(context.getAssets(), "fonts/"+"Aller_Rg.ttf");
		mContext=context;
		if(lan.toLowerCase().contains("en")){
			fontIndex=0;
		} else{
			fontIndex=0;
		}
		resetFontIndex();
	}
	/**
	 * Resolves the selection in priority order. First comes a non-null fixed index from
	 * RecentFontSize, reset to 0 if out of range. Next comes the font path stored under setting
	 * 31. Then comes defaultFontName, and last comes defaultFontIndex. If none applies, fontIndex
	 * is left unchanged. Any exception in the first step falls through to the second.
	 */
	public static void resetFontIndex(){
		try{
			int fontIndex=RecentFontSize.getFontIndex();
			// Integer division picks the slot, so an index of 7 reads fixedFontIndex[2].
			Integer newFontIndex=RecentFontSize.fixedFontIndex[fontIndex/3];
			if(newFontIndex!=null){
				FontFace.fontIndex=newFontIndex.intValue();
				if(FontFace.fontIndex>=FontFace.textViewFont.length){
					FontFace.fontIndex=0;
				}
				return;
			}
		}catch(Exception e){
		}
		
		// The stored value is a font path, written by getNextFont. Matching by path still finds an
		// extra font after its index shifts.
		String recentFont=RecentFilterNearStopHint.readRecentMode(31);
		if(recentFont!=null){
			int i=0;
			boolean bHit=false;
			for(i=0;i<FontFace.textViewFont.length;i++){
				if(FontFace.textViewFont[i].equals(recentFont)){
					FontFace.fontIndex=i;
					bHit=true;
					break;
				}
			}
			if(bHit==false){
				FontFace.fontIndex=0;
				// On a miss, the stale setting is deleted so that it is not looked up again, and
				// the selection falls back to index 0.
				RecentFilterNearStopHint.deleteSettingFile(31);
			}
			return;
		}
		boolean bReset=false;
		if(defaultFontName!=null){
			String lowerName=defaultFontName.toLowerCase();
			// Compares only the Chinese names, case-insensitively. getFontIndex also accepts
			// English names.
			for(int i=0;i<FontFace.fontName.length;i++){
				if(FontFace.fontName[i].toLowerCase().equals(lowerName)){
					bReset=true;
					FontFace.fontIndex=i;
					break;
				}
			}
		}
		if(bReset==false){
			if(FontFace.defaultFontIndex!=-1&&FontFace.defaultFontIndex<FontFace.textViewFont.length){
				FontFace.fontIndex=FontFace.defaultFontIndex;
			}
		}
	}
	
	/**
	 * Needs lan to equal "en" exactly, whereas init tests with contains. An out-of-range index or
	 * a null lan returns "".
	 */
	public static String getCurrentFont(String lan){
		try{
			if(lan.toLowerCase().equals("en"))
				return fontNameEn[fontIndex];
			else
				return fontName[fontIndex];
		} catch(Exception e){
			return "";
		}
	}
	/**
	 * When a fixed index applies, the selection does not advance; that index is stored again and
	 * its name returned. Otherwise the index advances and wraps, so with 11 fonts, index 10 goes
	 * to 0. The path is stored under setting 31 for resetFontIndex. Returns null on failure.
	 */
	public static String getNextFont(String lan){
		try{
			int fontIndex=RecentFontSize.getFontIndex();
			Integer newFontIndex=RecentFontSize.fixedFontIndex[fontIndex/3];
			if(newFontIndex!=null){
				FontFace.fontIndex=newFontIndex.intValue();
				if(FontFace.fontIndex>=FontFace.textViewFont.length){
					FontFace.fontIndex=0;
				}
				RecentFilterNearStopHint.writeRecentMode(FontFace.textViewFont[FontFace.fontIndex], 31);
				if(lan.toLowerCase().equals("en"))
					return fontNameEn[FontFace.fontIndex];
				else
					return fontName[FontFace.fontIndex];
			}
		}catch(Exception e){
			
		}
		try{
			fontIndex++;
			if(fontIndex>=textViewFont.length)
				fontIndex=0;
			RecentFilterNearStopHint.writeRecentMode(FontFace.textViewFont[FontFace.fontIndex], 31);
			if(lan.toLowerCase().equals("en"))
				return fontNameEn[fontIndex];
			else
				return fontName[fontIndex];
		} catch(Exception e){
			return null;
		}
	}
	public static void setFont(String lan,Context context, TextView tv){
		try{
			
			setFont(lan,context, tv,false);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Creates the current slot once and keeps it. createFont returns DEFAULT rather than null on
	 * failure, so a font that fails to load is not retried.
	 */
	public static void setFont(String lan,Context context, TextView tv,boolean bBlod){
		try{
			if(fontList==null)
				return;
			if(fontList[fontIndex]==null){
				fontList[fontIndex] = createFont(mContext, fontIndex);
			}
			if(fontList[fontIndex]!=null){
				
				if(bBlod)
					tv.setTypeface(fontList[fontIndex],Typeface.BOLD);
				else
					tv.setTypeface(fontList[fontIndex],Typeface.NORMAL);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void setFont(String lan,Context context, EditText et){
		try{
			if(fontList==null)
				return;
			if(fontList[fontIndex]==null){
				fontList[fontIndex] = createFont(mContext, fontIndex);
			}
			if(fontList[fontIndex]!=null){
				et.setTypeface(fontList[fontIndex]);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * An index outside fontList throws ArrayIndexOutOfBoundsException, which is caught and
	 * printed.
	 */
	public static void setFont(Context context, TextView tv,int index){
		try{
			if(fontList==null)
				return;
			if(fontList[index]==null){
				fontList[index] = createFont(mContext, index);
			}
			if(fontList[index]!=null){
				tv.setTypeface(fontList[index]);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void setFont(String lan,Context context, Button btn){
		try{
			if(fontList==null)
				return;
			if(fontList[fontIndex]==null){
				fontList[fontIndex] = createFont(mContext, fontIndex);
			}
			if(fontList[fontIndex]!=null){
				btn.setTypeface(fontList[fontIndex]);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Applies Aller only when lan contains "en". The Button overload below applies it for any
	 * language.
	 */
	public static void setFontAller(String lan,Context context, TextView tv){
		try{
			if(lan.toLowerCase().contains("en")==false)
				return;
			if(fontAller!=null){
				tv.setTypeface(fontAller);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	public static void setFontAller(String lan,Context context, Button btn){
		try{
			
			if(fontAller!=null){
				btn.setTypeface(fontAller);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks the name up in either language and falls back to the current fontIndex when the name
	 * is null or unknown.
	 */
	public static void setFont(Context context,TextView tv,String name,boolean bBlod){
		try{
			int index=-1;
			if(name!=null)
				index=getFontIndex(name);
			if(index==-1)
				index=fontIndex;
			if(index==-1)
				return;
			if(fontList==null)
				return;
			if(fontList[index]==null){
				fontList[index] = createFont(mContext, index);
			}
			if(fontList[index]!=null){
				tv.setTypeface(fontList[index]);
				
				if(bBlod)
					tv.setTypeface(fontList[index],Typeface.BOLD);
				else
					tv.setTypeface(fontList[index],Typeface.NORMAL);
			}
		} catch(Exception e){
			
		}
	}
	/**
	 * Case-insensitive, first match wins. Returns -1 when nothing matches or when name is null,
	 * since the NullPointerException is caught.
	 */
	public static int getFontIndex(String name){
		int index=-1;
		try{
			name=name.toLowerCase();
			for(int i=0;i<fontName.length;i++){
				if(fontName[i].toLowerCase().equals(name)||fontNameEn[i].toLowerCase().equals(name)){
					return i;
				}
			}
		} catch(Exception e){
			
		}
		return index;
	}
	
	/**
	 * An index past the table gives DEFAULT. Type 0 loads a relative asset path, and any other
	 * type loads an absolute file path. Any exception also yields DEFAULT.
	 */
	public static Typeface createFont(Context context,int index){
		try{
			if(index>=textViewFontType.length)
				return Typeface.DEFAULT;
			Typeface font;
			if(textViewFontType[index]==0)
				font = Typeface.createFromAsset(context.getAssets(), textViewFont[index]);
			else
				font = Typeface.createFromFile(textViewFont[index]);
			if(font!=null){
				return font;
			} else{
				return Typeface.DEFAULT;
			}
		} catch(Exception e){
			return Typeface.DEFAULT;
		}
	}
}
