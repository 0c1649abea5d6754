/*
 * Static catalogue of nearby-search categories. AllType holds the search type keys, AllTypeName
 * holds the display name at the same position, and TypeIcon pairs type keys with icon resource
 * numbers. A static block builds lookup maps both ways from the first two arrays, and the index
 * constants name fixed positions in them. All fields are public, static and non-final, and are
 * filled when the class is first loaded.
 */
package com.calretro.busquerysystemwdc.nearby;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class NearbyTypes {

	/**
	 * Built by the static block. A duplicate name or type in the arrays would keep only the last
	 * entry for that key.
	 */
	public static HashMap<String, String> nameTypeMapping = new HashMap<String, String>();
	public static HashMap<String, String> typeNameMapping = new HashMap<String, String>();

	/**
	 * Positions matter here. AllType and AllTypeName must keep the same length and order, since
	 * the static block reads both with one index. The index constants and FoamTreeType.showType
	 * also look names up by position. Entries joined with "|" are single keys that name several
	 * types.
	 */
	public static String AllType[] = { "food",
			"cafe",
			"luggage",
			"restaurant",
			"bakery",
			"subway_station",
			"point_of_interest",
			"bike",
			"speedcamera",
			"trafficcamera",
			"highwaycamera",
			"toilet",
			"parkinglot",
			"train_station",
			"hospital|doctor|dentist",
			"grocery_or_supermarket|convenience_store",
			"beauty_salon|hair_care",
			"lodging",
			"clothing_store",
			"bar|night_club",
			"shoe_store",
			"movie_theater",
			"shopping_mall|department_store",
			"gas_station",
			"school|university",
			"florist",
			"electronics_store|electrician",
			"pharmacy",
			"bank",
			"travel_agency",
			"book_store",
			"library",
			"post_office",
			"laundry",
			"locksmith",
			"bicycle_store",
			"car_repair",
			"furniture_store",
			"real_estate_agency",
			"veterinary_care",
			"aquarium",
			"BusPosition",
			"TAXISTAND", "MASK",
			"NEARBYATTRACTION",
			"NEARBYSCENICSPOT",
			"NEARBYHOTEL",
			"NEARBYRESTAURANT",
			"TAIWANOIL",
			"TWSUPERMART",
	};

	public static String[] AllTypeName = { "\u7f8e\u98df\u5c0f\u5403",
			"\u5496\u5561\u9ede\u5fc3", "\u884c\u674e\u5bc4\u653e", "\u9910\u5ef3",
			"\u70d8\u7119", "\u6377\u904b\u7ad9", "\u666f\u9ede", "YouBike",
			"\u6e2c\u901f\u7167\u76f8", "\u4ea4\u901a\u8def\u6cc1", "\u8def\u6cc1", "\u516c\u5171\u5ec1\u6240", "\u505c\u8eca\u5834",
			"\u706b\u8eca\u7ad9", "\u91ab\u9662", "\u8d85\u5546", "\u7f8e\u5bb9\u7f8e\u9aee", "\u65c5\u9928",
			"\u670d\u98fe\u5e97", "\u9152\u5427", "\u978b\u5e97", "\u96fb\u5f71\u9662", "\u8cfc\u7269\u4e2d\u5fc3",
			"\u52a0\u6cb9\u7ad9", "\u5b78\u6821", "\u82b1\u5e97", "\u96fb\u5668\u884c", "\u85e5\u5c40", "\u9280\u884c",
			"\u65c5\u884c\u793e", "\u66f8\u5c40", "\u5716\u66f8\u9928", "\u90f5\u5c40", "\u6d17\u8863\u5e97", "\u9396\u5e97",
			"\u81ea\u884c\u8eca\u884c", "\u6c7d\u6a5f\u8eca\u884c", "\u5bb6\u4ff1\u884c", "\u623f\u5c4b\u4ef2\u4ecb", "\u5bf5\u7269\u5e97", "\u6c34\u65cf\u9928",
			"\u516c\u8eca\u52d5\u614b\u4f4d\u7f6e", "\u8a08\u7a0b\u8eca\u62db\u547c\u7ad9", "\u53e3\u7f69\u5730\u5716", "\u89c0\u5149\u6d3b\u52d5",
			"\u89c0\u5149\u666f\u9ede", "\u65c5\u904a\u4f4f\u5bbf", "\u65c5\u904a\u9910\u98f2",
			"\u4e2d\u6cb9\u52a0\u6cb9\u7ad9", "\u4fbf\u5229\u8d85\u5546", };

	/**
	 * Flat array of pairs: each even slot holds a type key and the next odd slot holds that key's
	 * number as text. Several keys share the same number.
	 */
	public static String TypeIcon[] = { "trafficcamera", "2131099857",
			"highwaycamera", "2131099858", "parkinglot", "2131099861", "cafe",
			"2131099927", "subway_station", "2131100088", "food", "2131099996",
			"restaurant", "2131100142", "speedcamera", "2131100128",
			"train_station", "2131100297", "hospital|doctor|dentist",
			"2131100027", "toilet", "2131100286", "school|university",
			"2131100196", "lodging", "2131100028", "bank", "2131099792",
			"gas_station", "2131100006",
			"grocery_or_supermarket|convenience_store", "2131100263",
			"beauty_salon|hair_care", "2131099794", "clothing_store",
			"2131099925", "bar|night_club", "2131099793", "shoe_store",
			"2131100234", "movie_theater", "2131100270",
			"shopping_mall|department_store", "2131100263", "florist",
			"2131099993", "book_store", "2131099804", "aquarium", "2131099752",
			"veterinary_care", "2131100126", "furniture_store", "2131100005",
			"pharmacy", "2131100127", "electronics_store|electrician",
			"2131099967", "bicycle_store", "2131099796", "bakery", "2131099791",
			"laundry", "2131100044", "library", "2131100046", "locksmith",
			"2131100062", "luggage", "2131100063", "BusPosition", "2131099819",
			"TAXISTAND", "2131100267", "MASK", "2131100076",
			"NEARBYATTRACTION", "2131100000", "NEARBYSCENICSPOT",
			"2131100096", "NEARBYHOTEL", "2131100028", "NEARBYRESTAURANT",
			"2131099997", "TAIWANOIL", "2131100121", "TWSUPERMART",
			"2131100263", };

	/**
	 * Each constant is a position in AllType and AllTypeName, e.g. gasStationIndex 23 is
	 * "gas_station". Inserting or removing an array entry shifts every later position.
	 */
	public static int foodIndex = 0;
	public static int luggageIndex = 2;

	public static int coffeeIndex = 1;
	public static int subwayIndex = 5;
	public static int bikeIndex = 7;
	public static int poiIndex = 6;
	public static int speedCameraIndex = 8;
	public static int trafficIndex = 9;
	public static int highwayIndex = 10;
	public static int toiletIndex = 11;
	public static int parkingLotIndex = 12;

	public static int gasStationIndex = 23;

	public static int buspositionIndex = 41;
	public static int taxiStandIndex = 42;
	public static int maskIndex = 43;
	public static int nearbyAttractionIndex = 44;
	public static int nearbyScenicSpotIndex = 45;
	public static int nearbyHotelIndex = 46;
	public static int nearbyRestaurantIndex = 47;
	public static int taiwanOilIndex = 48;

	/**
	 * Built from the constants' values at class load, so later changes to those int fields do not
	 * change this list.
	 */
	public static ArrayList<Integer> specialNameIndex = new ArrayList<Integer>(
			Arrays.asList(poiIndex, luggageIndex, taxiStandIndex, maskIndex));

	static {

		// Static initializers run in textual order, so both arrays are set before this loop, and
		// the maps are filled before nearbySightKeyword reads AllTypeName[0].
		for (int i = 0; i < AllType.length; i++) {
			typeNameMapping.put(AllType[i], AllTypeName[i]);
			nameTypeMapping.put(AllTypeName[i], AllType[i]);
		}

	}

	
	
	public static String nearbySightKeyword = AllTypeName[0];
	public static boolean nearbySightShowOnMap = false;
	
	
	public static String getType(String name) {
		return nameTypeMapping.get(name);
	}

	public static String getName(String type) {
		return typeNameMapping.get(type);
	}

	/**
	 * Compares the argument against the display names in AllTypeName and returns the first
	 * matching position, or -1 when none match. A null argument throws NullPointerException.
	 */
	public static int getNameIndex(String type) {
		for (int i = 0; i < AllTypeName.length; i++) {
			if (type.equals(AllTypeName[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the first display name, in array order, found anywhere inside nameOnIcon, so an
	 * earlier name wins over a later one that also matches. With no match, the input comes back
	 * unchanged.
	 */
	public static String matchConfusingName(String nameOnIcon) {
		for (int i = 0; i < AllTypeName.length; i++) {
			if (nameOnIcon.contains(AllTypeName[i])) {
				return AllTypeName[i];
			}
		}
		return nameOnIcon;

	}

	// TypeIcon holds type/resource-id pairs
	public static int getTypeIcon(String type) {

		// The body's i++ plus the loop's own step move two slots per pass, so only even slots are
		// compared. For "cafe" at slot 6 it parses slot 7. Returns -1 when no key matches.
		for (int i = 0; i < TypeIcon.length; i++) {
			if (TypeIcon[i].equals(type)) {
				return Integer.parseInt(TypeIcon[i + 1]);
			}
			i++;
		}

		return -1;
	}

}
