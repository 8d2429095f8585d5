/* Body of the adapter's OSLC selection dialogs: an optional folder tree, a search, and a result list to choose from. */
function hpqcSelect(id, searchUrl, treeUrl, treeBase, suffix, multiple) {
	var el = document.getElementById(id), parentIds = "";
	el.innerHTML = "<form class='section'><input name='terms' size='40' placeholder='Search'> <button>Search</button>"
		+ " <span class='folder'></span> <label class='sub'><input type='checkbox' name='sub' checked> include subfolders</label></form>"
		+ "<div class='tree section'></div><div class='results section'></div>"
		+ "<p class='section'><button class='ok'>OK</button> <button class='cancel'>Cancel</button></p>";
	var f = el.querySelector("form"), results = el.querySelector(".results");
	if (treeUrl) {
		hpqc.tree(el.querySelector(".tree"), treeUrl, treeBase, suffix, function (n) {
			if (n.folderUri) {
				parentIds = n.id;
				el.querySelector(".folder").textContent = "in " + (n.name || n.id);
			} else if (n.uri) {
				add(n, true);
			}
		});
	} else {
		el.querySelector(".sub").style.display = "none";
	}
	function add(r, checked) {
		var l = document.createElement("label");
		var c = document.createElement("input");
		c.type = multiple ? "checkbox" : "radio";
		c.name = "pick";
		c.checked = checked;
		c.value = r.uri;
		c.title = r.label || r.title || r.name;
		l.appendChild(c);
		l.appendChild(document.createTextNode(" " + c.title + (r.parentFolder ? " (" + r.parentFolder + ")" : "")));
		results.appendChild(l);
		results.appendChild(document.createElement("br"));
	}
	f.onsubmit = function (e) {
		e.preventDefault();
		var q = "parentIds=" + encodeURIComponent(parentIds) + "&" + hpqc.form({ terms: f.terms.value, searchSubfolders: treeUrl ? String(f.sub.checked) : "" });
		results.textContent = "Searching...";
		hpqc.request("GET", searchUrl + (searchUrl.indexOf("?") < 0 ? "?" : "&") + q, null, "application/x-www-form-urlencoded", function (d) {
			results.innerHTML = "";
			(d.results || []).forEach(function (r) {
				add(r, false);
			});
			if (!(d.results || []).length) {
				results.textContent = "Nothing found.";
			}
		});
	};
	el.querySelector(".ok").onclick = function () {
		var picked = [];
		Array.prototype.forEach.call(results.querySelectorAll("input:checked"), function (c) {
			picked.push({ "oslc:label": c.title, "rdf:resource": c.value });
		});
		hpqc.respond(picked);
	};
	el.querySelector(".cancel").onclick = function () {
		hpqc.respond([]);
	};
}
