#!/usr/bin/env bash
# Whole-tree count: compiles every first-commit source (src/main/java, less the pom's <exclude>s) with the stand-ins,
# without stopping at errors, and prints the compile errors left, by file, then the total.
# Usage: bash tools/whole-tree-count.sh   (after `mvn -q generate-sources`, which it runs itself)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B generate-sources dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
# the pom's excludes, as find -path patterns
mapfile -t EX < <(sed -nE 's#.*<exclude>(.*)</exclude>.*#\1#p' pom.xml | sed -E 's#\*\*/#*/#; s#^#*/#')
ARGS=(); for e in "${EX[@]}"; do ARGS+=(-not -path "$e"); done
{ find src/main/java stubs/sdk -name '*.java' "${ARGS[@]}" 2>/dev/null || true; find target/generated-sources/r -name R.java; } > target/whole-tree.txt
rm -rf target/whole-tree; mkdir -p target/whole-tree
javac -nowarn -encoding UTF-8 -proc:none --should-stop=ifError=FLOW -Xmaxerrs 1000000 -d target/whole-tree -sourcepath target/no-sourcepath \
  -cp "target/classes:$(cat target/cp.txt)" @target/whole-tree.txt 2> target/whole-tree.log || true
grep -oE '^[^ :]+\.java:[0-9]+: error' target/whole-tree.log | cut -d: -f1 | sort | uniq -c | sort -rn || true
echo "whole-tree compile errors: $(grep -cE '^[^ :]+\.java:[0-9]+: error' target/whole-tree.log || true)"
