# Stand-in set-up, not a program: read by every non-interactive bash the Eclipse host starts (run.sh sets
# BASH_ENV to this file), after a login shell's /etc/profile has reset PATH, so `mfpdev` and `open` resolve
# to the stand-in scripts in bin/ beside this file.
PATH="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)/bin:$PATH"
