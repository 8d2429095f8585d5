/* Content of the adapter's OpenSocial gadgets (URL type): reads the user prefs from the up_* query parameters, lists adapter
   JSON data, and offers the settings of the prefs a gadget needs (saved with gadgets.Prefs#set). */
var hpqcGadget = (function () {
	var saved = {}, own = null, run = null;

	function pref(name) {
		if (saved[name]) {
			return saved[name];
		}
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
		return base(d, p);
	}

	function base(d, p) {
		return document.getElementById("gadget").getAttribute("data-services") + "domains/" + encodeURIComponent(d)
			+ "/projects/" + encodeURIComponent(p) + "/";
	}

	/* Shows the gadget with show() once its prefs are set, else its settings; name and choices: its own pref, if any. */
	function start(show, name, choices) {
		var el = document.getElementById("gadget"), a = document.createElement("a");
		run = show;
		own = name ? { name: name, choices: choices } : null;
		a.href = "#";
		a.textContent = msg("settings", "Settings");
		a.onclick = function (e) {
			e.preventDefault();
			settings();
		};
		el.parentNode.insertBefore(a, el);
		if (pref("domain") && pref("project") && (!own || pref(own.name))) {
			show();
		} else {
			settings();
		}
	}

	/* The settings: a project of the adapter's domains, then the gadget's own pref from its list in that project. */
	function settings() {
		var el = document.getElementById("gadget"), projects = document.createElement("select"), mine = document.createElement("div"),
			save = document.createElement("button"), choice = {};
		el.textContent = msg("configure", "Set the domain and the project of this gadget.");
		el.appendChild(projects);
		el.appendChild(mine);
		el.appendChild(save);
		save.textContent = msg("save", "Save");
		function choose() {
			var dp = JSON.parse(projects.value || "[]"), list = document.createElement("div"), picked = document.createElement("div");
			choice = { domain: dp[0], project: dp[1] };
			mine.innerHTML = "";
			if (own && dp.length) {
				mine.appendChild(list);
				mine.appendChild(picked);
				own.choices(list, base(dp[0], dp[1]), function (value, label) {
					choice[own.name] = value;
					picked.textContent = label;
					resize();
				});
			}
			resize();
		}
		projects.onchange = choose;
		hpqc.get(el.getAttribute("data-services") + "domains", function (r) {
			(r["rdfs:member"] || []).forEach(function (d) {
				(d["oslc_hpqm:project"] || []).forEach(function (p) {
					var dp = [d["dcterms:identifier"], p["dcterms:identifier"]];
					projects.add(new Option(dp.join(" / "), JSON.stringify(dp), false, dp[0] == pref("domain") && dp[1] == pref("project")));
				});
			});
			choose();
		});
		save.onclick = function () {
			for (var k in choice) {
				saved[k] = choice[k];
				try {
					new gadgets.Prefs().set(k, choice[k]);
				} catch (e) { }
			}
			run();
		};
	}

	/* Choices of a folder pref: the folder tree at url in the project, its child folders under path. */
	function folders(url, path) {
		return function (el, project, pick) {
			hpqc.tree(el, project + url, project + path, "", function (n) {
				pick(n.id, n.id + ": " + n.name);
			});
		};
	}

	/* Choices of a favorite pref: the HP ALM favorites of the entity type. */
	function favorites(type) {
		return function (el, project, pick) {
			hpqc.get(project + "internal/favorites/" + type, function (favs) {
				var s = document.createElement("select");
				favs.forEach(function (f) {
					s.add(new Option(f.label, f.name, false, f.name == pref("FavoriteName")));
				});
				s.onchange = function () {
					pick(s.value, "");
				};
				el.appendChild(s);
				s.onchange();
			});
		};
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
		start(function () {
			cases(show);
		}, "testPlan", testPlans);
	}

	function cases(show) {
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

	var testPlans = folders("testPlans/folders", "testPlans/");

	return { pref: pref, msg: msg, list: list, testCases: testCases, entry: entry, start: start, testPlans: testPlans,
		requirementFolders: folders("requirementCollections/internal/folders", "requirementCollections/"), favorites: favorites };
})();
