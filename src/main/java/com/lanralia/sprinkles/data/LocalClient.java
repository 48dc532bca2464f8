/*
 * Keeps the app's bowls, cooks, batters and own videos as JSON files on local storage, with Gson
 * doing the conversion both ways. The public static methods of LocalClient forward to the private
 * nested LocalJSONManager, which reads a whole file, changes the decoded list or object in memory,
 * and writes the whole file back. Constants supplies each file: a fridge file listing every saved
 * bowl, one file per bowl, batter files that getBatter looks up by bowl uid, a cooks file and a
 * my-videos file. Saving a bowl writes both its own file and its fridge entry, so the two copies
 * match only when changes go through saveBowl.
 */
package com.lanralia.sprinkles.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanralia.sprinkles.kitchen.Batter;
import com.lanralia.sprinkles.kitchen.Bowl;
import com.lanralia.sprinkles.kitchen.Cook;
import com.lanralia.sprinkles.kitchen.Video;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class LocalClient {

	
	public static void createBowl(Bowl b)
	{
		LocalJSONManager.saveBowl(b);
	}
		
	public static void removeBowl(Bowl b)
	{
		LocalJSONManager.removeBowl(b);
	}	
	
	public static void saveCook(Cook cook)
	{
		LocalJSONManager.saveCook(cook);
	}
	
	/**
	 * Unlike getBatter, it does not check for a saved batter first, so it writes a fresh Batter
	 * even if one already exists.
	 */
	public static void createBatter(String bowluid)
	{
		Batter b = new Batter(bowluid);
		LocalJSONManager.saveBatter(b);
	}
	
		
	// returns null if the file can't be read
	public static String readFromFile(File f) {

		String ret = null;
		try {

			BufferedReader buff = new BufferedReader(
					new FileReader(f));
			String line;

			StringBuilder sb = new StringBuilder();

			// readLine strips line endings and they are not added back, so a file holding the
			// lines "a" and "b" reads as "ab"; the JSON written by writeToFile needs no line
			// breaks.
			while ((line = buff.readLine()) != null) {
				sb.append(line);
			}
			buff.close();

			ret = sb.toString();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;

	}
	
	/**
	 * Replaces the file's whole content. An IOException is printed and swallowed, so callers
	 * cannot tell a failed write from a successful one.
	 */
	private static void writeToFile(File f, String json)
	{
		try {
			FileWriter fw = new FileWriter(f);
			fw.write(json);
			fw.flush();
			fw.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
	}
	
	public static Bowl getBowl(String bowlUid)
	{
		return LocalJSONManager.getBowl(bowlUid);
	}
	
	public static ArrayList<Bowl> getBowls()
	{
		return LocalJSONManager.getBowlsInFridge();
	}
	
	public static String[] getBowlTitles()
	{
		// Titles come back in fridge order, so index i matches getBowls().get(i) as long as the
		// fridge file is not changed between the two calls.
		ArrayList<Bowl> fridge = getBowls();
		String[] ret = new String[fridge.size()];
		for (int i = 0; i < ret.length; i++ )
		{
			ret[i] = fridge.get(i).getTitle();
		}
		
		return ret;
	}
	
	
	// get all cooks
	public static ArrayList<Cook> getCooks()
	{
		return LocalJSONManager.getCooks();
	}
	
	// get cooks for a specific bowl;
	public static ArrayList<Cook> getCooks(Bowl b)
	{
		// Reads the bowl's own file by uid instead of using the passed object's list, so changes
		// to b that have not been saved are not seen.
		return getBowl(b.getUid()).getCooks();
	}
	
	public static void addCookToBowl(Cook cooker, Bowl b)
	{
		LocalJSONManager.addCookToBowl(cooker, b);
	}
	
	public static void setMyVideos(ArrayList<Video> myVideos)
	{
		LocalJSONManager.setMyVideos(myVideos);
	}
	
	public static ArrayList<Video> getMyVideos()
	{
		return LocalJSONManager.getMyVideos();
	}
	
	public static void saveMyVideo(Video v)
	{
		LocalJSONManager.saveMyVideo(v);
	}
	
	public static void addVideoToBowl(Video v, Bowl b)
	{
		LocalJSONManager.addVideoToBowl(v, b);
	}
	
	
	public static void addVideoToBatter(Video v, Batter bat)
	{
		LocalJSONManager.addVideoToBatter(v, bat);
	}
	
	
	public static void removeVideoFromBatter(Video v, Batter bat)
	{
		LocalJSONManager.removeVideoFromBatter(v, bat);
	}
	
	
	public static Batter getBatter(Bowl b)
	{
		return LocalJSONManager.getBatter(b);
	}
	
	
	public static void saveBatter(Batter bat)
	{
		LocalJSONManager.saveBatter(bat);
	}

	
	public static void saveBowl(Bowl b)
	{
		LocalJSONManager.saveBowl(b);
	}
	
	
	public static void removeVideoFromBowl(Video v, Bowl b)
	{
		LocalJSONManager.removeVideoFromBowl(v, b);
	}
	
	
	public static void removeCookFromBowl(Cook c, Bowl b)
	{
		LocalJSONManager.removeCookFromBowl(c, b);
	}
	
	
	/**
	 * saveCook only appends cooks whose uid is not yet in the cooks file, so changed fields of a
	 * cook already stored are not written here.
	 */
	public static void updateBowl(Bowl b)
	{
		saveBowl(b);
		ArrayList<Cook> cooks = b.getCooks();
		for (Cook c : cooks)
		{
			saveCook(c);
		}
	}
	
	public static void setTitle(String title, Bowl b)
	{
		// Changes the caller's bowl object before saving, so the caller sees the new title even if
		// the write fails.
		b.setTitle(title);
		saveBowl(b);
	}

	private static class LocalJSONManager {
	
		public static void removeBowl(Bowl b)
		{
			File f = Constants.getFridgeFile();
			
			ArrayList<Bowl> bowls = getBowlsInFridge();
			
			// Stepping i back after a removal rechecks the slot the next element shifted into, so
			// adjacent duplicates all go: removing b from uids [a, b, b, c] writes [a, c].
			for (int i=0; i<bowls.size(); i++)
			{
				if (bowls.get(i).getUid().equals(b.getUid()))
				{
					bowls.remove(i);
					i--;
				}
			}
			
			String fridgeJson = new Gson().toJson(bowls);
			writeToFile(f, fridgeJson);
			
			// Runs after the fridge write; the boolean result of delete is not checked, so a
			// failed delete goes unnoticed.
			Constants.getBowlFile(b).delete(); // delete local file
		}
		
		
		public static Bowl getBowl(String bowlUid)
		{
			File bowlFile = Constants.getBowlFile(bowlUid);			
			String json = readFromFile(bowlFile);
			Type type = new TypeToken<Bowl>(){}.getType();
			// When readFromFile returns null for a missing or unreadable file, Gson returns null
			// here too.
			Bowl b = new Gson().fromJson(json, type);				
			return b;
		}
		
	
		
		
		
				
		public static ArrayList<Bowl> getBowlsInFridge() 
		{
			ArrayList<Bowl> fridge = new ArrayList<Bowl>();
			File file = Constants.getFridgeFile();
			String json = readFromFile(file);
			
			// Deserialize from JSON to pretty, usable objects
			Type type = new TypeToken<List<Bowl>>(){}.getType();
			fridge = new Gson().fromJson(json, type);
			// A missing or unreadable file reads as null, which is an empty fridge
			if (fridge == null)
				fridge = new ArrayList<Bowl>();
		
			// have to do this because the init doesn't occur if deserialized, hence null pointer when adding;
			for (Bowl b : fridge)
			{
				if (b.getCooks() == null)
				{
					b.setCooks(new ArrayList<Cook>());
				}
			}
			return fridge;			
		}
		
		public static void saveCook(Cook cook)
		{
			List<Cook> cooks = getCooks();
			
			ArrayList<String> cookUids = new ArrayList<String>();
			for (Cook c : cooks)
			{
				cookUids.add(c.getUid());
			}
			
			
			// if the cook doesn't exist in our app
			if (!cookUids.contains(cook.getUid()))
			{
				cooks.add(cook);
				String cooksJson = new Gson().toJson(cooks);
				writeToFile(Constants.getCooksFile(), cooksJson);
			}

		}

		
		public static void addBowlToFridge(Bowl b) {
			
			List<Bowl> bowls = getBowlsInFridge();
			
			for (int i=0; i<bowls.size(); i++)
			{
				if (bowls.get(i).getUid().equals(b.getUid()))
				{
					bowls.remove(bowls.get(i));
					i--;
				}
			}
			
			// The replaced bowl goes to the end, so saving c into [b, c, d] leaves [b, d, c];
			// fridge order follows the order of last saves.
			bowls.add(b);
	
			String fridgeJson = new Gson().toJson(bowls);
			writeToFile(Constants.getFridgeFile(), fridgeJson);

		}
		
		public static void saveBowl(Bowl b)
		{
			File bowlFile = Constants.getBowlFile(b);
			String bowlJson = new Gson().toJson(b);
			writeToFile(bowlFile, bowlJson);
			
			// Runs after the bowl file is written, so the fridge entry holds the same serialized
			// state as the bowl's own file.
			LocalJSONManager.addBowlToFridge(b);
			
		}
		
		
		public static void saveBatter(Batter bat)
		{
			File f = Constants.getBatterFile(bat.getUid());
			String json = new Gson().toJson(bat);
			writeToFile(f, json);
		}
		
		
		public static ArrayList<Cook> getCooks()
		{
			ArrayList<Cook> cooks = new ArrayList<Cook>();
			File file = Constants.getCooksFile();
			String json = readFromFile(file);
			
			// Deserialize from JSON to pretty, usable objects
			Type type = new TypeToken<List<Cook>>(){}.getType();
			cooks = new Gson().fromJson(json, type);
			if (cooks == null)
				cooks = new ArrayList<Cook>();
		
			return cooks;			
		}
		
		
		public static void addCookToBowl(Cook cooker, Bowl b)
		{
			// and add the cook to bowl;
			b.addCook(cooker);
			// b is changed in memory first, then saveBowl rewrites both its file and its fridge
			// entry; the remove and video methods below follow the same order.
			saveBowl(b);
			
		}
		
		
		public static void removeCookFromBowl(Cook c, Bowl b)
		{
			b.removeCook(c);
			saveBowl(b);
		}
		
		public static ArrayList<Video> getMyVideos()
		{
			File f = Constants.getMyVideosFile();
			String json = readFromFile(f);
			Type type = new TypeToken<List<Video>>(){}.getType();
			ArrayList<Video> videos = new Gson().fromJson(json, type);
			if (videos == null)
				videos = new ArrayList<Video>();
			return videos;			
		}
		
		/**
		 * Overwrites the whole stored list, unlike saveMyVideo, which appends to what is already
		 * stored.
		 */
		public static void setMyVideos(ArrayList<Video> myVideos)
		{
			String videosJSON = new Gson().toJson(myVideos);
			writeToFile(Constants.getMyVideosFile(), videosJSON);
			
			
		}
		
		public static void saveMyVideo(Video v)
		{
			ArrayList<Video> videos = getMyVideos();
			// Appends without any uid check, so saving the same video twice stores it twice.
			videos.add(v);
			String videosJSON = new Gson().toJson(videos);
			writeToFile(Constants.getMyVideosFile(), videosJSON);

		}
		
		public static void addVideoToBowl(Video v, Bowl b)
		{
			b.addVideo(v);
			saveBowl(b);
		}
		
		
		// if there's no batter, we make one, save it, and return it;
		public static Batter getBatter(Bowl b)
		{
			Batter batter;
			
			// returns the batter
			
			File f = Constants.getBatterFile(b.getUid());
			if (!f.exists())
			{
				batter = new Batter(b.getUid());
				saveBatter(batter);
				
			} else
			{
				String json = readFromFile(f);
				Type type = new TypeToken<Batter>(){}.getType();
				// If the existing file cannot be read, readFromFile gives null and this returns
				// null.
				batter = new Gson().fromJson(json, type);
				
			}	
			
			return batter;
			
		}
		
		
		
		
		public static void addVideoToBatter(Video v, Batter bat)
		{
			bat.addVideo(v);
			saveBatter(bat);
			
		}
		
		public static void removeVideoFromBatter(Video v, Batter bat)
		{
			bat.removeVideo(v);
			saveBatter(bat);
			
		}

		public static void removeVideoFromBowl(Video v, Bowl b) {
			b.removeVideo(v);
			saveBowl(b);
		}
		
	} 
	
	
}
