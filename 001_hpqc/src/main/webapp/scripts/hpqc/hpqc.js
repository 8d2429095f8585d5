/* Shared helpers of the HP ALM OSLC adapter pages: XHR with the CSRF token, JSON lists, OSLC delegated UI. */
var hpqc = (function () {
	function csrf() {
		var m = document.querySelector("meta[name='hpqc-csrf']");
		return m ? m.getAttribute("content") : "";
	}

	function form(params) {
		var a = [];
		for (var k in params) {
			if (params[k] !== null && params[k] !== undefined && params[k] !== "") {
				a.push(encodeURIComponent(k) + "=" + encodeURIComponent(params[k]));
			}
		}
		return a.join("&");
	}

	function message(text) {
		var el = document.getElementById("hpqc-msg");
		if (el) {
			el.textContent = text;
		} else if (text) {
			alert(text);
		}
	}

	/* Sends a request; a 403 with X-OAuth-Authorization opens the OAuth popup and repeats the request afterwards. */
	function request(method, url, body, type, done, fail, accept) {
		var x = new XMLHttpRequest();
		x.open(method, url);
		x.setRequestHeader("Accept", accept || "application/json, text/plain, */*");
		x.setRequestHeader("X-HPQM-CSRF-Prevent", csrf());
		x.setRequestHeader("X-CSRF-Prevent", csrf());
		if (type) {
			x.setRequestHeader("Content-Type", type);
		}
		x.onload = function () {
			var auth = x.getResponseHeader("X-OAuth-Authorization");
			if (x.status == 403 && auth) {
				hpqc.authorized = function () {
					request(method, url, body, type, done, fail, accept);
				};
				window.open(auth, "hpqcOAuth", "width=800,height=600");
				return;
			}
			if (x.status >= 400) {
				(fail || message)(x.status + " " + x.responseText, x);
				return;
			}
			var data = x.responseText;
			if (/json/.test(x.getResponseHeader("Content-Type") || "") && data) {
				try { data = JSON.parse(data); } catch (e) { }
			}
			if (done) {
				done(data, x);
			}
		};
		x.onerror = function () {
			(fail || message)("Request failed: " + url, x);
		};
		x.send(body === undefined ? null : body);
	}

	function get(url, done, fail, accept) {
		request("GET", url, null, null, done, fail, accept);
	}

	function post(url, params, done, fail) {
		request("POST", url, form(params), "application/x-www-form-urlencoded", done, fail);
	}

	/* Posts the named fields of a form (urlencoded). */
	function submit(f, url, done) {
		var p = {};
		Array.prototype.forEach.call(f.elements, function (i) {
			if (i.name && (i.type != "checkbox" || i.checked)) {
				p[i.name] = i.value;
			}
		});
		post(url, p, done);
	}

	function label(i) {
		if (typeof i != "object") {
			return String(i);
		}
		return i.label || i.title || i["oslc:label"] || i["dcterms:title"] || i.name || i.id || i.uri || JSON.stringify(i);
	}

	function href(i) {
		if (typeof i != "object") {
			return /^https?:/.test(String(i)) ? String(i) : null;
		}
		return i.uri || i["rdf:resource"] || i.url || null;
	}

	function list(items, group, remove) {
		var ul = document.createElement("ul");
		if (remove && typeof remove == "object") {
			remove = remove[group];
		}
		items.forEach(function (i) {
			var li = document.createElement("li");
			var link = href(i);
			var el = document.createElement(link ? "a" : "span");
			if (link) {
				el.href = link;
				el.target = "_top";
			}
			el.textContent = label(i);
			li.appendChild(el);
			if (i && i.status) {
				li.appendChild(document.createTextNode(" (" + i.status + ")"));
			}
			if (remove) {
				var b = document.createElement("button");
				b.textContent = "Remove";
				b.onclick = function () { remove(i, group); };
				li.appendChild(document.createTextNode(" "));
				li.appendChild(b);
			}
			ul.appendChild(li);
		});
		if (!items.length) {
			ul.innerHTML = "<li><i>None</i></li>";
		}
		return ul;
	}

	/* Shows a JSON answer: an array, an object with "results", or an object of named arrays. remove (optional) is a
	   function(item, group) or an object of such functions by group; it adds a Remove button to the items. */
	function render(el, data, remove) {
		el = typeof el == "string" ? document.getElementById(el) : el;
		el.innerHTML = "";
		if (Array.isArray(data)) {
			el.appendChild(list(data, null, remove));
		} else if (data && Array.isArray(data.results)) {
			el.appendChild(list(data.results, null, remove));
			if (data.totalCount > data.results.length) {
				el.appendChild(document.createTextNode(data.results.length + " of " + data.totalCount));
			}
		} else if (data && typeof data == "object") {
			for (var k in data) {
				if (Array.isArray(data[k])) {
					var h = document.createElement("h4");
					h.textContent = k;
					el.appendChild(h);
					el.appendChild(list(data[k], k, remove));
				}
			}
		} else {
			el.textContent = data || "";
		}
	}

	function load(el, url, remove) {
		el = typeof el == "string" ? document.getElementById(el) : el;
		el.textContent = "Loading...";
		get(url, function (data) { render(el, data, remove); }, function (text) { el.textContent = text; });
	}

	/* Finds the first value named name (with or without a namespace prefix) in parsed JSON, as a string or a resource URI. */
	function find(o, name) {
		if (!o || typeof o != "object") {
			return null;
		}
		for (var k in o) {
			var local = k.replace(/^.*[:}#\/]/, "");
			if (local == name) {
				var v = o[k];
				if (Array.isArray(v)) {
					v = v[0];
				}
				if (v && typeof v == "object") {
					v = v["rdf:resource"] || v.resource || v["@rdf:resource"] || v["rdf:about"] || v.about || find(v, "resource");
				}
				if (v) {
					return String(v);
				}
			}
		}
		for (var j in o) {
			var r = find(o[j], name);
			if (r) {
				return r;
			}
		}
		return null;
	}

	/* Shows a folder tree ({id, name, folderUri, children}); a click on a folder loads base + folderUri + suffix, and any click calls pick. */
	function tree(el, url, base, suffix, pick) {
		el = typeof el == "string" ? document.getElementById(el) : el;
		function node(n) {
			var d = document.createElement("div");
			d.className = "node";
			var a = document.createElement("a");
			a.href = "#";
			a.textContent = n.label || n.name || n.id || "/";
			var loaded = n.children && n.children.length > 0;
			a.onclick = function (e) {
				e.preventDefault();
				if (n.folderUri && !loaded) {
					loaded = true;
					var u = n.folderUri.indexOf(suffix) > 0 ? n.folderUri : n.folderUri + suffix;
					get(base + u, function (r) {
						(r.children || []).forEach(function (c) { d.appendChild(node(c)); });
					});
				}
				pick(n);
			};
			d.appendChild(a);
			(n.children || []).forEach(function (c) { d.appendChild(node(c)); });
			return d;
		}
		get(url, function (root) {
			el.innerHTML = "";
			el.appendChild(node(root));
		});
	}

	/* Lists the HP ALM favorites of an entity type; a click shows the favorite's entries from base + "internal/favoriteNames/". */
	function favorites(el, project, type, base) {
		el = typeof el == "string" ? document.getElementById(el) : el;
		get(project + "internal/favorites/" + type, function (favs) {
			var out = document.createElement("div");
			el.innerHTML = favs.length ? "" : "<i>None</i>";
			favs.forEach(function (f) {
				var a = document.createElement("a");
				a.href = "#";
				a.textContent = f.label;
				a.onclick = function (e) {
					e.preventDefault();
					load(out, base + "internal/favoriteNames/" + encodeURIComponent(f.name));
				};
				el.appendChild(a);
				el.appendChild(document.createTextNode(" "));
			});
			el.appendChild(out);
		});
	}

	/* Lists the suspect entries of the HP item at base, each with its remote source, the diff preview and the update from it. */
	function reconcile(el, project, base) {
		el = typeof el == "string" ? document.getElementById(el) : el;
		get(project + "suspect/status?uri=" + encodeURIComponent(base), function (r) {
			var entries = r.entries || [];
			el.innerHTML = entries.length ? "" : "<i>None</i>";
			entries.forEach(function (entry) {
				var d = document.createElement("div");
				var a = document.createElement("a");
				a.href = entry.source;
				a.target = "_blank";
				a.textContent = entry.source;
				d.appendChild(a);
				d.appendChild(document.createTextNode(" (suspect: " + entry.suspectProfileTitle + ") "));
				var p = document.createElement("a");
				p.href = base + "/reconcileUpdatePreview?source=" + encodeURIComponent(entry.source);
				p.target = "_blank";
				p.textContent = "Show changes";
				d.appendChild(p);
				var b = document.createElement("button");
				b.textContent = "Update from source";
				b.onclick = function () {
					post(base + "/reconcileUpdate", { suspectEntry: entry.suspectEntry, source: entry.source }, function () { location.reload(); });
				};
				d.appendChild(document.createTextNode(" "));
				d.appendChild(b);
				el.appendChild(d);
			});
		});
	}

	/* Provider side of the OSLC delegated UI: answers the consumer with the chosen resources. */
	function respond(results) {
		var json = JSON.stringify({ "oslc:results": results });
		if (location.hash == "#oslc-core-windowName-1.0") {
			var back = window.name;
			window.name = json;
			location.href = back;
		} else {
			(window.opener || window.parent).postMessage("oslc-response:" + json, "*");
		}
	}

	/* Consumer side: shows a remote dialog (a parsed JSON Dialog) in an iframe. */
	function frame(el, d) {
		el = typeof el == "string" ? document.getElementById(el) : el;
		var url = find(d, "dialog");
		if (!url) {
			el.textContent = "No dialog found.";
			return;
		}
		var f = document.createElement("iframe");
		var w = find(d, "hintWidth") || "650px";
		var h = find(d, "hintHeight") || "500px";
		f.style.width = /^\d+$/.test(w) ? w + "px" : w;
		f.style.height = /^\d+$/.test(h) ? h + "px" : h;
		f.src = url + "#oslc-core-postMessage-1.0";
		el.innerHTML = "";
		el.appendChild(f);
	}

	/* Consumer side: calls done with the results a remote dialog posts back. */
	function listen(done) {
		window.addEventListener("message", function (e) {
			if (typeof e.data == "string" && e.data.indexOf("oslc-response:") == 0) {
				done(JSON.parse(e.data.substring(14))["oslc:results"] || []);
			}
		});
	}

	/* Opens one of the adapter's pages or dialogs in a popup; closes it when it answers and reloads this page when it closes. */
	function open(url) {
		var w = window.open(url, "hpqcDialog", "width=760,height=640");
		window.addEventListener("message", function (e) {
			if (e.source == w && typeof e.data == "string" && e.data.indexOf("oslc-response:") == 0) {
				w.close();
			}
		});
		var t = setInterval(function () {
			if (w.closed) {
				clearInterval(t);
				location.reload();
			}
		}, 500);
	}

	return { csrf: csrf, form: form, message: message, request: request, get: get, post: post, submit: submit, render: render, load: load,
		find: find, tree: tree, reconcile: reconcile, favorites: favorites, respond: respond, frame: frame, listen: listen, open: open, authorized: function () { } };
})();
