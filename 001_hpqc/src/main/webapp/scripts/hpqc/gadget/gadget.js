/* Content of the adapter's OpenSocial gadgets (URL type): reads the user prefs from the up_* query parameters and lists adapter JSON data. */
var hpqcGadget = (function () {
	function pref(name) {
		var m = new RegExp("[?&](?:up_)?" + name + "=([^&]*)").exec(location.search);
		return m ? decodeURIComponent(m[1].replace(/\+/g, " ")) : "";
	}

	function msg(key, text) {
		try {
			return new gadgets.Prefs().getMsg(key) || text;
		} catch (e) {
			return text;
		}
	}

	function resize() {
		try {
			gadgets.window.adjustHeight();
		} catch (e) { }
	}

	/* The project's REST URL, or null (with a message) when the gadget has no domain and project yet. */
	function project() {
		var d = pref("domain"), p = pref("project");
		try {
			gadgets.window.setTitle(pref("baseTitleValue") + (p ? " - " + p : ""));
		} catch (e) { }
		if (!d || !p) {
			document.getElementById("gadget").textContent = msg("configure", "Set the domain and the project of this gadget.");
			return null;
		}
		return document.getElementById("gadget").getAttribute("data-services") + "domains/" + encodeURIComponent(d)
			+ "/projects/" + encodeURIComponent(p) + "/";
	}

	/* Lists the JSON at project + path; with pageParam, pages through it with startIndex and pageParam=pageSize. */
	function list(path, pageParam) {
		var base = project(), el = document.getElementById("gadget"), start = 1, size = parseInt(pref("pageSize") || "10", 10);
		if (!base) {
			return;
		}
		function page() {
			var url = base + path;
			if (pageParam) {
				url += (url.indexOf("?") < 0 ? "?" : "&") + "startIndex=" + start + "&" + pageParam + "=" + size;
			}
			hpqc.get(url, function (data) {
				hpqc.render(el, data);
				if (pageParam && data.totalCount > start + size - 1) {
					var b = document.createElement("button");
					b.textContent = msg("more", "More");
					b.onclick = function () {
						start += size;
						page();
					};
					el.appendChild(b);
				}
				resize();
			}, function (text) {
				el.textContent = msg("error", "Could not load the list.") + " " + text;
				resize();
			});
		}
		el.textContent = msg("loading", "Loading...");
		page();
	}

	/* For each test case of the test plan in pref testPlan, calls show(testCase, links) with its internal/links JSON. */
	function testCases(show) {
		var base = project(), el = document.getElementById("gadget");
		if (!base) {
			return;
		}
		el.textContent = msg("loading", "Loading...");
		hpqc.get(base + "testPlans/folders/" + encodeURIComponent(pref("testPlan")) + "/testCases", function (folder) {
			var cases = (folder.children || []).filter(function (c) { return c.nodeType == "testCase"; });
			el.textContent = cases.length ? "" : msg("none", "None");
			cases.forEach(function (tc) {
				hpqc.get(base + "testCases/" + encodeURIComponent(tc.id) + "/internal/links", function (links) {
					show(tc, links, base);
					resize();
				});
			});
			resize();
		});
	}

	function entry(tc) {
		var d = document.createElement("div"), a = document.createElement("a");
		a.href = tc.uri;
		a.target = "_blank";
		a.textContent = tc.label;
		d.appendChild(a);
		document.getElementById("gadget").appendChild(d);
		return d;
	}

	return { pref: pref, msg: msg, list: list, testCases: testCases, entry: entry };
})();
