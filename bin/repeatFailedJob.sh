#!/bin/sh
# Re-runs a failed job instance from its crash dump and prints the instance's final state.
# Usage: bin/repeatFailedJob.sh <dump dir>
# The dump dir is the failedJob_* directory under the crash-dump root that holds jobConf.json.
# The jar built by 'mvn package' (target/metatracker-1.0.jar) supplies the class path.
ROOT=$(cd "$(dirname "$0")/.." && pwd)
exec java -cp "$ROOT/target/metatracker-1.0.jar" com.ibm.metatracker.api.RepeatFailedJob "$@"
