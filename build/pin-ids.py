#!/usr/bin/env python3
# Writes res/values/public.xml and res/values/ids.xml: pins each string and view id that src/main/res defines
# and unnamed/StringIds or ViewIds names to the number the code holds. Run after adding resources.
import re,os,glob
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
def ids(f):
    return dict(re.findall(r'public static int (\w+) = (\d+);',open(f).read()))
S=ids('src/main/java/unnamed/StringIds.java')
V=ids('src/main/java/unnamed/ViewIds.java')
strings=set(); vids=set()
for f in glob.glob('src/main/res/values*/*.xml'):
    if f.endswith(('public.xml','ids.xml')): continue
    t=open(f).read()
    strings|=set(re.findall(r'<string name="(\w+)"',t))
for f in glob.glob('src/main/res/*/*.xml'):
    vids|=set(re.findall(r'@\+id/(\w+)',open(f).read()))
out=['<?xml version="1.0" encoding="utf-8"?>','<!-- Pins the ids that unnamed/StringIds and ViewIds hold to the resources of those names. -->','<resources>']
for n in sorted(strings):
    if n in S: out.append(f'    <public type="string" name="{n}" id="0x{int(S[n]):08x}" />')
pinned=sorted(n for n in vids if n in V)
for n in pinned:
    out.append(f'    <public type="id" name="{n}" id="0x{int(V[n]):08x}" />')
out.append('</resources>')
open('src/main/res/values/public.xml','w').write("\n".join(out)+"\n")
open('src/main/res/values/ids.xml','w').write('<?xml version="1.0" encoding="utf-8"?>\n<!-- aapt accepts a <public type="id"> only for an id that a values file declares -->\n<resources>\n'+"".join(f'    <item type="id" name="{n}" />\n' for n in pinned)+'</resources>\n')
print(len(strings),'strings',len([n for n in strings if n in S]),'pinned;',len(pinned),'ids pinned')
