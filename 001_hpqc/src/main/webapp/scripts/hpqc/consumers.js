/* Lists the Lyo OAuth consumers (GET url: {provisional[], approved[]}) with approve/save (POST url + key) and delete (DELETE url + key). */
function hpqcConsumers(id, url) {
	hpqc.get(url, function (d) {
		var el = document.getElementById(id);
		el.innerHTML = "";
		[["Pending", d.provisional], ["Approved", d.approved]].forEach(function (g) {
			var h = document.createElement("h4");
			h.textContent = g[0];
			el.appendChild(h);
			(g[1] || []).forEach(function (c) {
				var p = document.createElement("div"), name = document.createElement("input"), trusted = document.createElement("input");
				var save = document.createElement("button"), del = document.createElement("button");
				name.value = c.name || "";
				trusted.type = "checkbox";
				trusted.checked = c.trusted;
				save.textContent = c.provisional ? "Approve" : "Save";
				save.onclick = function () {
					hpqc.post(url + encodeURIComponent(c.key), { name: name.value, trusted: String(trusted.checked), provisional: "false" },
						function () { hpqcConsumers(id, url); });
				};
				del.textContent = "Delete";
				del.onclick = function () {
					hpqc.request("DELETE", url + encodeURIComponent(c.key), null, null, function () { hpqcConsumers(id, url); });
				};
				p.appendChild(name);
				p.appendChild(document.createTextNode(" " + c.key + " trusted "));
				p.appendChild(trusted);
				p.appendChild(save);
				p.appendChild(del);
				el.appendChild(p);
			});
		});
	});
}
