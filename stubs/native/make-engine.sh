#!/bin/sh
# Stand-in for the engine file libPalmAPISaas.so: writes a bare ELF64 little-endian AArch64 shared-object header to $1.
set -e
[ -n "$1" ] || { echo "usage: $0 OUT" >&2; exit 2; }
# e_ident: magic, class 2 (64-bit), data 1 (LE), version 1, ABI 0, padding
printf '\177ELF\002\001\001\000\000\000\000\000\000\000\000\000' > "$1"
# e_type 3 (ET_DYN), e_machine 183 (EM_AARCH64), e_version 1
printf '\003\000\267\000\001\000\000\000' >> "$1"
# e_entry, e_phoff, e_shoff: 0
printf '\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000\000' >> "$1"
# e_flags 0, e_ehsize 64, e_phentsize 56, e_phnum 0, e_shentsize 64, e_shnum 0, e_shstrndx 0
printf '\000\000\000\000\100\000\070\000\000\000\100\000\000\000\000\000' >> "$1"
