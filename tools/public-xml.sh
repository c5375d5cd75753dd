#!/usr/bin/env bash
# Pins every resource defined under the resource folder $2 to the id the given R.java ($1) holds for it:
# writes $2/values/public.xml, and $2/values/ids_layout.xml declaring the ids that only a layout's @+id/ names.
set -eu
rjava=$1; res=$2
ids=$(mktemp); defined=$(mktemp)
# "type name 0xid" for every resource in R.java (styleable arrays aside)
awk '/public static final class/ {type=$5} /public static final int [A-Za-z0-9_]+=0x/ {
	split($5, a, "="); sub(/;.*/, "", a[2]); print type, a[1], a[2] }' "$rjava" >"$ids"
for dir in "$res"/*/; do
	type=$(basename "$dir"); type=${type%%-*}
	if [ "$type" = values ]; then
		for f in "$dir"*.xml; do
			[ -f "$f" ] || continue
			case $(basename "$f") in public.xml|ids_layout.xml) continue ;; esac
			grep -oE '<(string|color|dimen|style|string-array|integer-array|array|attr|bool|integer|plurals) name="[^":]+"' "$f" |
				sed -E 's/<([a-z-]+) name="([^"]+)"/\1 \2/; s/^(string-array|integer-array) /array /' || true
			grep -oE '<item type="id" name="[^"]+"' "$f" | sed -E 's/.*name="([^"]+)"/id \1/' || true
		done
	else
		for f in "$dir"*; do [ -f "$f" ] && n=$(basename "$f") && echo "$type ${n%%.*}"; done
	fi
done | sort -u >"$defined"
# ids that only a layout names
{
	echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
	cat "$res"/layout*/*.xml 2>/dev/null | grep -oE '@\+id/[A-Za-z0-9_]+' | sed 's|@+id/||' | sort -u |
		while read -r n; do grep -qx "id $n" "$defined" || { echo "	<item type=\"id\" name=\"$n\"/>"; echo "id $n" >>"$defined"; }; done
	echo '</resources>'
} >"$res/values/ids_layout.xml"
{
	echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
	sort -u "$defined" | while read -r type name; do
		id=$(awk -v t="$type" -v n="${name//./_}" '$1 == t && $2 == n {print $3}' "$ids")
		[ -n "$id" ] && echo "	<public type=\"$type\" name=\"$name\" id=\"$id\"/>"
	done
	echo '</resources>'
} >"$res/values/public.xml"
rm -f "$ids" "$defined"
