# Resources: unpack the AARs (classes into target/classes), run aapt over src/main/res and the AARs'
# res with R.java's ids pinned, keep the androidx R classes, write Robolectric's test_config.
set -euo pipefail
T=target; R=src/main/java/co/dravavik/causacion/R.java
rm -rf $T/aarx $T/generated-sources/r $T/rgen $T/pub
mkdir -p $T/aarx $T/generated-sources/r $T/rgen $T/pub/values $T/classes $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aar/*.aar; do n=$(basename $a .aar); d=$T/aarx/$n; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    # this aapt rejects <id name="..."/>
    sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' $d/res/values/values.xml 2>/dev/null || true
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done

# "type name id" of every entry of an R.java
ids() { awk '/ class [a-z]+ /{t=$(NF-1)} match($0,/int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/){s=substr($0,RSTART+4,RLENGTH-4); gsub(/ /,"",s); split(s,a,"="); print t, a[1], tolower(a[2])}' "$1"; }
# "type R-name name" of every resource src/main/res defines
{ find src/main/res -type f ! -path '*/values*' | sed -E 's#.*/res/([a-z]+)[^/]*/([^./]+)\..*#\1 \2 \2#'
  grep -rhoE '<(string|color|style|dimen|bool|integer) name="[^"]+"' src/main/res/values* | sed -E 's/<([a-z]+) name="([^"]+)"/\1 \2/' | awk '{n=$2; gsub(/\./,"_",n); print $1, n, $2}'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' src/main/res | sed 's#@+id/##' | awk '{print "id", $1, $1}'
} | sort -u > $T/defined.txt
# public.xml pinning R.java's id for each of them (an id is declared there too: aapt checks the
# pins before it reads the layouts' @+id)
ids $R > $T/r-committed.txt
awk 'NR==FNR{real[$1" "$2]=$3; next} ($1" "$2) in real{printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, real[$1" "$2], $3}' $T/defined.txt $T/r-committed.txt > $T/pinned.txt
{ echo '<resources>'; cat $T/pinned.txt; grep -oE 'type="id" name="[^"]+"' $T/pinned.txt | sed 's#.*#  <item &/>#'
  echo '</resources>'; } > $T/pub/values/public.xml

aapt package -f -m -J $T/rgen -M src/main/AndroidManifest.xml -S $T/pub -S src/main/res $S --auto-add-overlay \
  --extra-packages ${P#:} -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_

# aapt's app R must agree with R.java on every resource that exists
ids $T/rgen/co/dravavik/causacion/R.java > $T/r-aapt.txt
sed -E 's/.*type="([^"]+)" name="([^"]+)" id="([^"]+)".*/\1 \2 \3/' $T/pinned.txt | tr . _ | while read t n id; do
  grep -qx "$t $n $id" $T/r-aapt.txt || { echo "build-res: aapt gave $t/$n an id other than R.java's $id" >&2; exit 1; }
done
rm -f $T/rgen/co/dravavik/causacion/R.java
cp -r $T/rgen/. $T/generated-sources/r/
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/resources.ap_
android_custom_package=co.dravavik.causacion
EOF
