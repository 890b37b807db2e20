// Stands in for the network-location API the location library asks (restapi.maps.example
// /api/position, api.test.maps.example /api/coder/position): it works the position out of the
// GPS fix, cells or Wi-Fi access points the request lists, as the stand-in server
// (server.ReaderServer) answers it.
package server;

import java.util.Map;

public class Location {
	/** A few places the answer can name: name, latitude, longitude. */
	private static final Object[][] PLACES = {
		{"中国,北京市,北京市,,,东城区", 39.9288, 116.4160},
		{"中国,上海市,上海市,,,黄浦区", 31.2317, 121.4726},
		{"中国,广东省,广州市,,,越秀区", 23.1291, 113.2644},
	};

	public static Json answer(Req r) {
		Map<String, String> p = r.form(false);
		p.putAll(Req.parse(r.rawQuery, false));
		if (!r.path.endsWith("/position")) {
			return Json.obj().put("status", "0").put("msg", "unknown api");
		}
		double lat, lng;
		int type, radius;
		String gps = p.getOrDefault("gps", "");
		String cells = p.getOrDefault("bt", "");
		String wifi = p.getOrDefault("wf", "");
		if (gps.contains("+")) {
			String[] v = gps.split("\\+");
			lng = Long.parseLong(v[0], 16) / 1e6;
			lat = Long.parseLong(v[1], 16) / 1e6;
			type = 1;
			radius = 15;
		} else if (!cells.isEmpty()) {
			double sLat = 0, sLng = 0;
			int n = 0;
			for (String cell : cells.split("\\+")) {
				String[] f = cell.split(",");
				if (f.length >= 7) {
					sLat += Double.parseDouble(f[5]);
					sLng += Double.parseDouble(f[6]);
				} else if (f.length >= 4) {
					double[] at = around(f[2], f[3], 0.02);
					sLat += at[0];
					sLng += at[1];
				} else {
					continue;
				}
				n++;
			}
			if (n == 0) return Json.obj().put("status", "0").put("msg", "no usable cell");
			lat = sLat / n;
			lng = sLng / n;
			type = 2;
			radius = 600 / n;
		} else if (!wifi.isEmpty() || p.containsKey("wm")) {
			String ap = wifi + p.getOrDefault("wm", "");
			double[] at = around(ap, ap, 0.005);
			lat = at[0];
			lng = at[1];
			type = 3;
			radius = 60;
		} else if (p.containsKey("ip")) {
			double[] at = around(p.get("ip"), p.get("ip"), 0.05);
			lat = at[0];
			lng = at[1];
			type = 4;
			radius = 5000;
		} else {
			return Json.obj().put("status", "0").put("msg", "no gps, cell, wifi or ip");
		}
		return Json.obj().put("status", "1").put("result", Json.obj().put("type", type)
				.put("location", Json.arr().add(lat).add(lng)).put("radius", radius).put("addr", nearest(lat, lng)));
	}

	/** A point near the place the area id picks, offset by the signal's own id. */
	static double[] around(String area, String id, double spread) {
		Object[] place = PLACES[Math.floorMod(area.hashCode(), PLACES.length)];
		int h = id.hashCode();
		double dLat = ((h >>> 8) % 1000) / 1000.0 * spread, dLng = ((h >>> 18) % 1000) / 1000.0 * spread;
		return new double[] {(Double) place[1] + dLat, (Double) place[2] + dLng};
	}

	static String nearest(double lat, double lng) {
		Object[] best = PLACES[0];
		double bestD = Double.MAX_VALUE;
		for (Object[] place : PLACES) {
			double d = Backend.distance(lat, lng, (Double) place[1], (Double) place[2]);
			if (d < bestD) {
				bestD = d;
				best = place;
			}
		}
		return (String) best[0];
	}
}
