/*
 * Stands in for Nominatim (reverse geocoding: reverse and reverse.php; search: search.php) and for
 * OSRM's route service (route/v1/driving/<lon,lat;lon,lat...>). Answers are computed from the
 * request over the small place list in data/places.json: the nearest place within 5 km for a
 * reverse lookup, the places whose name or address holds every word of the query for a search (the
 * free-form q, or the structured parts street=, city=, postcode=, ... that NominatimLookup sends), and
 * for a route the straight-line (great-circle) distance along the given points, driven at 50 km/h.
 */
'use strict';

const express = require('express');

const EARTH_RADIUS_M = 6371008.8;
const REVERSE_RADIUS_M = 5000;
const SPEED_M_PER_S = 50 / 3.6;

function haversine(lat1, lon1, lat2, lon2) {
  const rad = Math.PI / 180;
  const dLat = (lat2 - lat1) * rad;
  const dLon = (lon2 - lon1) * rad;
  const a = Math.sin(dLat / 2) ** 2 + Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin(dLon / 2) ** 2;
  return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a)));
}

/** Google's encoded polyline (precision 5), OSRM's default geometry format. */
function encodePolyline(points) {
  let out = '';
  let lastLat = 0;
  let lastLon = 0;
  const enc = (v) => {
    let s = v < 0 ? ~(v << 1) : v << 1;
    let r = '';
    while (s >= 0x20) {
      r += String.fromCharCode((0x20 | (s & 0x1f)) + 63);
      s >>= 5;
    }
    return r + String.fromCharCode(s + 63);
  };
  for (const [lat, lon] of points) {
    const la = Math.round(lat * 1e5);
    const lo = Math.round(lon * 1e5);
    out += enc(la - lastLat) + enc(lo - lastLon);
    lastLat = la;
    lastLon = lo;
  }
  return out;
}

function displayName(place) {
  const a = place.address || {};
  return [place.name, [a.house_number, a.road].filter(Boolean).join(' '), a.suburb, a.city || a.town || a.village,
    a.county, a.postcode, a.country].filter(Boolean).join(', ');
}

function asNominatim(place, index) {
  return {
    place_id: 1000 + index,
    licence: 'Data from the stand-in place list (stubs/server/data/places.json)',
    osm_type: 'node',
    osm_id: 5000 + index,
    lat: String(place.lat),
    lon: String(place.lon),
    display_name: displayName(place),
    address: place.address || {},
    boundingbox: [String(place.lat - 0.0005), String(place.lat + 0.0005), String(place.lon - 0.0005), String(place.lon + 0.0005)],
  };
}

module.exports = function geo(store) {
  const places = require(require('path').join(store.dataDir, 'places.json'));
  const nominatim = express.Router();

  function reverse(req, res) {
    const lat = parseFloat(req.query.lat);
    const lon = parseFloat(req.query.lon);
    if (!Number.isFinite(lat) || !Number.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
      res.status(400).json({ error: { code: 400, message: 'Parameter lat/lon must be a number in range' } });
      return;
    }
    let best = -1;
    let bestDistance = Infinity;
    places.forEach((p, i) => {
      const d = haversine(lat, lon, p.lat, p.lon);
      if (d < bestDistance) {
        bestDistance = d;
        best = i;
      }
    });
    if (best < 0 || bestDistance > REVERSE_RADIUS_M) {
      res.json({ error: 'Unable to geocode' });
      return;
    }
    const answer = asNominatim(places[best], best);
    if (req.query.addressdetails === '0') delete answer.address;
    res.json(answer);
  }

  nominatim.get('/reverse', reverse);
  nominatim.get('/reverse.php', reverse);

  // Parameters that are no part of the address (Nominatim's output and paging options).
  const OPTIONS = ['format', 'addressdetails', 'limit', 'zoom', 'polygon', 'extratags', 'namedetails', 'accept-language',
    'countrycodes', 'viewbox', 'bounded', 'dedupe', 'email', 'json_callback', 'exclude_place_ids', 'debug'];

  function search(req, res) {
    const query = req.query.q !== undefined ? String(req.query.q)
      : Object.keys(req.query).filter((k) => !OPTIONS.includes(k)).map((k) => String(req.query[k])).join(' ');
    const words = query.toLowerCase().split(/[\s,+]+/).filter(Boolean);
    if (words.length === 0) {
      res.json([]);
      return;
    }
    const hits = [];
    places.forEach((p, i) => {
      const text = (displayName(p) + ' ' + Object.values(p.address || {}).join(' ')).toLowerCase();
      if (words.every((w) => text.includes(w))) hits.push(asNominatim(p, i));
    });
    const limit = parseInt(req.query.limit, 10);
    res.json(Number.isFinite(limit) && limit > 0 ? hits.slice(0, limit) : hits);
  }

  nominatim.get('/search', search);
  nominatim.get('/search.php', search);

  const osrm = express.Router();
  osrm.get('/route/v1/driving/:coordinates', (req, res) => {
    const points = String(req.params.coordinates).split(';').map((pair) => pair.split(',').map(Number));
    const bad = points.some((p) => p.length !== 2 || !p.every(Number.isFinite) || Math.abs(p[0]) > 180 || Math.abs(p[1]) > 90);
    if (bad) {
      res.status(400).json({ code: 'InvalidQuery', message: 'Query string malformed close to position 0' });
      return;
    }
    if (points.length < 2) {
      res.status(400).json({ code: 'InvalidQuery', message: 'Number of coordinates needs to be at least two' });
      return;
    }
    const legs = [];
    for (let i = 1; i < points.length; i++) {
      const [lon1, lat1] = points[i - 1];
      const [lon2, lat2] = points[i];
      const distance = Math.round(haversine(lat1, lon1, lat2, lon2) * 10) / 10;
      legs.push({ distance, duration: Math.round((distance / SPEED_M_PER_S) * 10) / 10, steps: [], summary: '', weight: distance });
    }
    const distance = Math.round(legs.reduce((n, l) => n + l.distance, 0));
    const duration = Math.round(legs.reduce((n, l) => n + l.duration, 0) * 10) / 10;
    const waypoints = points.map(([lon, lat]) => {
      let name = '';
      let nearest = Infinity;
      for (const p of places) {
        const d = haversine(lat, lon, p.lat, p.lon);
        if (d < nearest && d <= REVERSE_RADIUS_M) {
          nearest = d;
          name = (p.address && p.address.road) || p.name;
        }
      }
      return { hint: '', distance: 0, name, location: [lon, lat] };
    });
    res.json({
      code: 'Ok',
      routes: [{
        geometry: encodePolyline(points.map(([lon, lat]) => [lat, lon])),
        legs,
        distance,
        duration,
        weight_name: 'routability',
        weight: distance,
      }],
      waypoints,
    });
  });

  return { nominatim, osrm };
};
