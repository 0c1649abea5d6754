// Stand-in: this city's realtime service is not part of this program; fetches nothing, reports no estimate.
package com.calretro.busquery.prepareData;

class HonoluluDataFetcher extends StandInDataFetcher {
}
